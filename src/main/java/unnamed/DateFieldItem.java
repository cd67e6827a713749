/*
 * Editable date/time widget that draws an optional label line above a framed box showing the
 * formatted value. On selection it opens a DatePickerForm, titled with the hint or else the label.
 * The picker reports back through onDateSelected, which stores the value, repaints the parent and
 * refocuses this item. It can also be built from a tagged stream through setField.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
    An editable date/time field: a label over a framed box with the value; editing goes through DateSearchForm.
*/
public final class DateFieldItem extends Widget implements FieldSetter, TimeListener {
    public long value;
    private String label;
    private String hint;
    private int mode;
    private int itemWidth;

    public DateFieldItem(SmartView parent, String label, String hint, long value, int mode) {
        super(parent, 3);
        this.label = label;
        this.hint = hint;
        this.value = value;
        this.mode = mode;
    }

    public DateFieldItem(SmartView parent, InputStream in) throws IOException {
        // The stream form starts with no label, no hint, value 0 and DATE_TIME mode, then
        // overrides whatever tags are present.
        this(parent, null, null, 0L, DateField.DATE_TIME);
        IoUtil.readEntries(in, this);
    }

    public final void setField(byte tag, byte[] data) throws IOException {
        switch (tag) {
        case 1:
            setText(StringUtil.decode(data));
            break;
        case 2:
            this.label = StringUtil.decode(data);
            break;
        case 3:
            this.hint = StringUtil.decode(data);
            break;
        case 4:
            // Tag 4 carries the value as decimal text; a non-numeric string throws
            // NumberFormatException out of setField.
            this.value = Long.parseLong(StringUtil.decode(data));
            break;
        case 5:
            this.mode = IoUtil.bytesToInt(data);
            break;
        }
    }

    public final void setValue(long value) {
        this.value = value;
        this.parent.requestRepaint();
    }

    public final String getValueText() {
        // The raw long as decimal text, the same form tag 4 reads.
        return String.valueOf(this.value);
    }

    public final synchronized void applyLayout(Font font, int left, int top, int lineStartY, int maxWidth) {
        super.applyLayout(font, left, top, lineStartY, maxWidth);
        // Keeps the full row width, so the item spans the row and getContentWidth reports it.
        this.itemWidth = maxWidth;
    }

    public final int getContentHeight() {
        // Room for two lines, the label and the box, plus 4 pixels; this space is reserved even
        // when the label is empty.
        return Images.lineHeight * 2 + 4;
    }

    public final int getContentWidth() {
        return this.itemWidth;
    }

    public final boolean isSelectableItem() {
        return true;
    }

    public final void onSelect() {
        new DatePickerForm(this.hint != null ? this.hint : this.label, this.mode).show(this.value, this);
    }

    public final void onDateSelected(long v) {
        setValue(v);
        // Refocusing after the picker returns updates the parent's focus handling with the new
        // value.
        this.parent.onItemFocused(this);
    }

    public final void paintContent(Graphics g, int x0, int y0, int itemWidth, int clipHeight, int offsetY, boolean focused) {
        int lineHeight = Images.lineHeight;
        int bx = x0 + 4;
        int by = y0 + offsetY;
        // Box width leaves a 4px margin on each side plus room for the bevel shadow; e.g.
        // itemWidth 100 with three bevel colours gives 89.
        int bw = itemWidth - 8 - Colors.bevelColors.length;
        if (!StringUtil.isEmpty(this.label)) {
            g.setColor(0);
            g.drawString(this.label, bx, by + Images.baselineOffset, 0);
            by += lineHeight;
        }
        IoUtil.drawFrame(g, bx, by, bw, lineHeight, 0xffffff, focused ? Colors.selectionColor : -1, 0x888888, 0xcccccc);
        if (focused) {
            IoUtil.drawTiledBar(g, bx + 2, by + 2, bw - 2, lineHeight - 2, Colors.selectionColor);
        }
        // A value of 0 or below counts as unset, and the box stays empty.
        if (this.value > 0) {
            String s = DateUtil.formatFull(this.value, true, true);
            g.setColor(0);
            StringUtil.drawText(s, 0, s.length(), bw - 4, g, bx + 2, by + Images.baselineOffset);
        }
    }
}
