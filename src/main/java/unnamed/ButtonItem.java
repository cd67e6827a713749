/*
 * Lays out and draws a command as an inline button widget. applyLayout places it after the
 * previous item and wraps to the next line when it would overflow; paintContent then draws it at
 * that position. The item can also be built from a tagged stream, where IoUtil.readEntries feeds
 * each entry to setField. Selecting it hands the item to the parent view's activateItem.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
    A command shown as an inline button; the buttons flow in a row and wrap to the next line.
*/
public final class ButtonItem extends Widget implements FieldSetter {
    /**
     * PAD is added on both sides of the label for the width and once to the height; GAP separates
     * neighbouring buttons.
     */
    private static final int PAD = 4;
    private static final int GAP = 2;

    public Command command;
    private String label;
    private int buttonWidth;

    public ButtonItem(SmartView parent, Command command, int flags) {
        super(parent, flags);
        this.command = command;
        this.label = command.getLabel();
        setText(this.label);
    }

    public ButtonItem(SmartView parent, InputStream in) throws IOException {
        super(parent, 0);
        IoUtil.readEntries(in, this);
    }

    public final void setField(byte tag, byte[] value) throws IOException {
        switch (tag) {
        case 1:
            setText(StringUtil.decode(value));
            break;
        case 2:
            this.label = StringUtil.decode(value);
            break;
        case 3:
            setFlags(IoUtil.bytesToInt(value));
            break;
        }
    }

    public final String getValueText() {
        return StringUtil.nullToEmpty(this.label);
    }

    private Font getFont() {
        // Flag bit 0x10 selects the bold font; otherwise the normal font is used.
        return (this.flags & 0x10) == 0 ? normalFont : boldFont;
    }

    public final synchronized void applyLayout(Font font, int currentX, int currentY, int lineStartY, int maxWidth) {
        this.x = currentX;
        this.y = currentY;
        // Width is the label width plus both paddings, capped two pixels under the row width; e.g.
        // a 50px label gives 58, but with maxWidth 40 it becomes 38.
        this.buttonWidth = Math.min(FontWidthCache.stringWidth(font, getValueText()) + PAD * 2, maxWidth - 2);
        // wrap to the next line when the button does not fit
        if (this.x > 0 && this.x + this.buttonWidth > maxWidth) {
            // The x > 0 test keeps a button that already starts a line from wrapping again, and
            // the width cap above guarantees it fits there.
            this.x = 0;
            this.y = lineStartY;
        }
        // endY stays on this row, so the next item continues inline after a GAP of spacing.
        this.endX = this.x + this.buttonWidth + GAP;
        this.endY = this.y;
        this.nextY = Math.max(lineStartY, this.y + getContentHeight());
        // Flag bit 2 forces a line break: the next item starts at x 0 below this button.
        if ((this.flags & 2) != 0) {
            this.endX = 0;
            this.endY = this.nextY;
        }
    }

    public final int getContentHeight() {
        // Height is font height plus PAD and GAP; e.g. a 12px font gives 18.
        return getFont().getHeight() + PAD + GAP;
    }

    public final int getContentWidth() {
        return this.buttonWidth;
    }

    /**
     * A button read from a stream has no command and so cannot be selected.
     */
    public final boolean isSelectableItem() {
        return this.command != null;
    }

    public final void onSelect() {
        this.parent.activateItem(this);
    }

    public final void paintContent(Graphics g, int x0, int y0, int itemWidth, int clipHeight, int offsetY, boolean focused) {
        int bx = x0 + this.x;
        // The box is shifted down by GAP/2 and drawn GAP shorter than the content height, leaving
        // a GAP of space between stacked rows.
        int by = y0 + offsetY + GAP / 2;
        int bh = getContentHeight() - GAP;
        if (focused) {
            IoUtil.drawTiledBar(g, bx, by, this.buttonWidth, bh, Colors.selectionColor);
        } else {
            g.setColor(0xffffff);
            g.fillRect(bx, by, this.buttonWidth, bh);
        }
        g.setColor(focused ? Colors.highlightColor : 0xcccccc);
        g.drawRect(bx, by, this.buttonWidth, bh);
        g.setColor(0);
        String s = getValueText();
        // The label is clipped to the inner width, which excludes both paddings.
        StringUtil.drawText(s, 0, s.length(), this.buttonWidth - PAD * 2, g, bx + PAD, by + PAD / 2);
    }
}
