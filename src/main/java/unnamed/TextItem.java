/*
 * A form widget that shows a label and a framed, wrapped text value, and opens a ValueTextBox to
 * edit it when selected. setValue stores the value cut to maxLength and drops the wrapped lines.
 * applyLayout rewraps only after that and caches contentHeight, and paintContent draws the label,
 * frame and visible lines from that cache. The edit box calls accept, which stores the new value
 * and asks the parent form to prepare again and react. Settings can also be read from a stream,
 * entry by entry, through setField.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class TextItem extends Widget implements TextListener, FieldSetter {
    private String labelText;
    private String hintText;
    public String value;
    /**
     * Text that is wrapped and painted: setValue stores the full text here, and layout replaces it
     * with the truncated value or its mask.
     */
    private String displayText;
    private int maxLength;
    private int constraints;
    private boolean compact;
    private int minWidth;
    /**
     * Wrapped lines; null means layout must be redone.
     */
    private Vector lines;
    /**
     * Non-null only while wrapping, so getLayoutProgress and cancelLayout can reach the running
     * wrap.
     */
    private TextWrapper wrapper;
    private int contentHeight;
    private int contentWidth;

    public TextItem(SmartView parent, String label, String hint, String initialText, int maxLen, int textConstraints, boolean compact, int minWidth) {
        super(parent, 3);
        setLabel(label);
        setHint(hint);
        setMaxLength(maxLen);
        constraints = textConstraints;
        this.minWidth = minWidth;
        setCompact(compact);
        setValue(initialText);
    }

    private void setMaxLength(int max) {
        // A zero or negative maximum means 4096 characters.
        maxLength = Math.max(0, max) == 0 ? 4096 : max;
    }

    private void setLabel(String newLabel) {
        labelText = StringUtil.nullToEmpty(newLabel);
    }

    private void setHint(String newHint) {
        // A null hint falls back to the label, so the label must be set first, as the constructor
        // does.
        hintText = newHint == null ? labelText : newHint;
    }

    private void setCompact(boolean c) {
        // Compact places the label beside the box. It is refused when minWidth is a third of the
        // screen width or more, which is 80 on a 240-pixel screen, so minWidth must be set before
        // this call.
        compact = c && minWidth < BaseScreen.screenWidth / 3;
    }

    public final void setValue(String newText) {
        String text = displayText = StringUtil.nullToEmpty(newText);
        // The value is cut to maxLength, so 600 characters with a limit of 500 keep the first 500.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        lines = null;
        contentHeight = 0;
        contentWidth = 0;
    }

    public final String getValueText() {
        return value;
    }

    public final synchronized void applyLayout(Font font, int left, int topY, int lineStartY, int maxWidth) {
        endX = left;
        x = left;
        this.endY = topY;
        y = topY;
        nextY = topY;
        if (lines == null) {
            contentHeight = 0;
            wrapper = new TextWrapper();
            lines = new Vector();
            // Masked input shows one '*' per character
            displayText = (constraints & TextField.PASSWORD) == 0 ? value : StringUtil.repeat('*', value.length());
            // The wrap width leaves 8+8+2 pixels for frame and padding, and when compact also the
            // label width: 200 wide with a 50-pixel label gives 132.
            wrapper.wrapText(displayText, lines, font, x, maxWidth - 8 - 8 - 2 - (compact ? getLabelWidth(font) : 0), -1, -1, -1);
            wrapper = null;
            // Height is the line block plus 6, plus one more line when a non-empty label sits
            // above the box.
            contentHeight = getLinesHeight() + 6 + (compact || StringUtil.isEmpty(labelText) ? 0 : Images.lineHeight);
            contentWidth = maxWidth;
        }
        // When the lines are still valid, the cached height is reused and only moved to the
        // current y.
        this.endY = y + contentHeight;
        nextY = y + contentHeight;
        endX = 0;
    }

    public final int getLayoutProgress() {
        TextWrapper w = wrapper;
        // Progress counts the characters wrapped so far against getLayoutWork, and is 0 when no
        // wrap is running.
        return w == null ? 0 : w.getLastIndex();
    }

    public final int getLayoutWork() {
        // At least 1, so an empty value still counts as one unit of work.
        return StringUtil.isEmpty(value) ? 1 : value.length();
    }

    public final void cancelLayout() {
        TextWrapper w = wrapper;
        if (w != null) {
            w.cancel();
        }
    }

    private int getLinesHeight() {
        int count = lines == null ? 0 : lines.size();
        int height = count * Images.lineHeight;
        // An empty value still reserves one line so that the frame has height.
        return count == 0 ? Images.lineHeight : height;
    }

    public final int getContentHeight() {
        return contentHeight;
    }

    public final int getContentWidth() {
        return contentWidth;
    }

    public final boolean isSelectableItem() {
        return true;
    }

    private int getLabelWidth(Font font) {
        return Math.max(minWidth, FontWidthCache.stringWidth(font, StringUtil.nullToEmpty(labelText)));
    }

    public final void paintContent(Graphics g, int left, int top, int width, int height, int offsetY, boolean focused) {
        int lineCount = lines == null ? 0 : lines.size();
        int x = 4 + left;
        // Compact items are drawn 4 pixels lower; non-compact ones get the label on its own line
        // above the box.
        int y = top + offsetY + (compact ? 4 : 0);
        int innerWidth = width - 8;
        int linesHeight = getLinesHeight();
        if (!StringUtil.isEmpty(labelText)) {
            g.setColor(0);
            g.drawString(labelText, x, y + Images.labelBaseline, 0);
            int labelWidth = getLabelWidth(g.getFont());
            if (compact) {
                x += labelWidth + 2;
                innerWidth -= labelWidth + 2;
            } else {
                y += Images.lineHeight;
            }
        }
        IoUtil.drawFrame(g, x, y, innerWidth, linesHeight, 16777215, focused ? Colors.selectionColor : -1, 8947848, 13421772);
        // The selection bar fills only short boxes of one or two lines.
        if (focused && lineCount <= 2) {
            IoUtil.drawTiledBar(g, 2 + x, 2 + y, innerWidth - 2, linesHeight - 2, Colors.selectionColor);
        }
        int bottom = top + height;
        int lineHeight = g.getFont().getHeight();
        // Lines scrolled above the top are skipped: with y at -45 and 15-pixel lines, painting
        // starts at index 3.
        int startIndex = Math.max(-y / lineHeight, 0);
        int i = startIndex;
        while (i < lineCount) {
            TextLine line = (TextLine)lines.elementAt(i);
            int x0 = 4 + x;
            int lineY = y + i * lineHeight;
            // Painting stops at the first line that starts at or below the bottom edge.
            if (lineY >= bottom) {
                return;
            }
            line.paint(g, displayText, x0, lineY, 0, -1, flags, innerWidth - 8);
            i++;
        }
    }

    public final void onSelect() {
        // The edit box gets the same length limit and input constraints, and reports back through
        // accept.
        new ValueTextBox(hintText, value, maxLength, constraints).open(this);
    }

    public final void accept(String value) {
        setValue(value);
        // The parent prepares again because the new value dropped the wrapped lines, then receives
        // onItemFocused with this item.
        parent.startPreparing();
        parent.onItemFocused(this);
    }

    public TextItem(SmartView parent, InputStream in) throws IOException {
        // Starts from defaults (empty label and hint, a 4096 limit, no constraints), then hands
        // itself to IoUtil.readEntries as the FieldSetter for the stream's entries.
        this(parent, /*label=*/null, /*hint=*/null, null, /*maxLen=*/0, 0, /*compact=*/false, /*minWidth=*/0);
        IoUtil.readEntries(in, this);
    }

    /**
     * Type 1 goes to setText, 2 to the value, 3 to the label, 4 to the hint, 5 to the length
     * limit, 6 to the constraints, 7 to minWidth and 8 to compact; other types are ignored.
     * Entries apply in order, so a null hint takes the label set so far and compact is checked
     * against the minWidth read so far.
     */
    public final void setField(byte type, byte[] value) throws IOException {
        switch (type) {
            case 1: {
                setText(StringUtil.decode(value));
                break;
            }
            case 2: {
                setValue(StringUtil.decode(value));
                break;
            }
            case 3: {
                setLabel(StringUtil.decode(value));
                break;
            }
            case 4: {
                setHint(StringUtil.decode(value));
                break;
            }
            case 5: {
                setMaxLength(IoUtil.bytesToInt(value));
                break;
            }
            case 6: {
                constraints = IoUtil.bytesToInt(value);
                break;
            }
            case 7: {
                minWidth = IoUtil.bytesToShort(value);
                break;
            }
            case 8: {
                // Compact is on only when the first byte is 1.
                setCompact(value != null && value[0] == 1);
                break;
            }
        }
    }
}
