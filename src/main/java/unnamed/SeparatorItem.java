/*
 * Horizontal rule widget. applyLayout takes the full available width and a fixed height, 1 pixel
 * for STRIP and 5 for other styles, and sets endX to 0 so following content starts below it.
 * paintContent draws one line whose height within the item depends on the style. The stream
 * constructor starts as RULE, and setField sets the text (id 1) or the style (id 2).
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// used to separate layouts with horizontal ruler.
public final class SeparatorItem extends Widget implements FieldSetter {
    // ruler types:
    public static final int RULE = 0;  // line across the middle of the item
    public static final int STRAP = 1; // line at the top of the item
    /**
     * Any style other than RULE and STRAP draws at the bottom, as STRIP does.
     */
    public static final int STRIP = 3; // one pixel high item, line at its bottom

    private int style;
    private int width;

    public SeparatorItem(SmartView parent, int style) {
        super(parent, 3);
        this.style = style;
    }

    public final synchronized void applyLayout(Font font, int x0, int y0, int limitBottom, int availableWidth) {
        this.x = x0;
        this.y = y0;
        this.nextY = this.y + getContentHeight();
        this.endY = this.nextY;
        this.endX = 0;
        this.width = availableWidth;
    }

    public final int getContentHeight() {
        return this.style == STRIP ? 1 : 5;
    }

    public final int getContentWidth() {
        return this.width;
    }

    public final boolean isSelectableItem() {
        return false;
    }

    public final void paintContent(Graphics g, int x0, int y0, int viewWidth, int clipHeight, int offsetY, boolean hasFocus) {
        {
            // The colour is fixed and does not depend on focus.
            g.setColor(13421772);
        }

        // RULE draws at half of getVisibleHeight, STRAP at the top, and any other style at
        // getVisibleHeight below the top.
        y0 += offsetY + (this.style == RULE ? getVisibleHeight() / 2 : (this.style == STRAP ? 0 : getVisibleHeight()));
        // viewWidth is the line's end x coordinate, not a length from x0.
        g.drawLine(x0, y0, viewWidth, y0);
    }

    public SeparatorItem(SmartView parent, InputStream reader) throws IOException {
        this(parent, RULE);
        IoUtil.readEntries(reader, this);
    }

    public final void setField(byte fieldId, byte[] value) throws IOException {
        switch (fieldId) {
        case 1: {
            setText(StringUtil.decode(value));
            break;
        }
        case 2: {
            this.style = IoUtil.bytesToInt(value);
            break;
        }}
    }
}
