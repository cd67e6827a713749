/*
 * Shows a string wrapped into lines as a SmartView widget. setTextRange stores the text and drops
 * the wrapped lines. applyLayout then rebuilds them lazily with a TextWrapper and records the
 * item's geometry (x, y, endX, endY, nextY). paintContent draws the cached TextLine objects. The
 * stream constructor passes the item to IoUtil.readEntries as a FieldSetter, and setField maps
 * field ids 1 to 6 onto text, flags, colours and key. A non-empty key makes the item selectable
 * and changes its paint colours and flags.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
    PlainTextItem: paints a text wrapped into multiple lines.
*/
public final class PlainTextItem extends Widget implements FieldSetter {
    /**
     * Wrapped lines for the current text; null means applyLayout must wrap again, and
     * isPointInside and paintContent do nothing until then.
     */
    private Vector lines;
    /**
     * Set only while wrapText runs, so getLayoutProgress and cancelLayout can reach the wrapper
     * during layout; applyLayout resets it to null afterwards.
     */
    private TextWrapper layout;
    private int textColor;
    public String displayText;

    private int backColor;
    private int totalHeight;
    private int lastLineWidth;
    /**
     * Both -1 means the whole text; when both are 0 or more, only that range is wrapped and
     * counted by getTextLength.
     */
    private int startIndex;
    private int endIndex;

    public PlainTextItem(SmartView parent, String theText, int startIndex, int endIndex, int initFlags, int initFontColor, int initBackColor, String theKey) {
        super(parent, initFlags);
        this.textColor = -1;
        this.backColor = -1;

        setTextRange(theText, startIndex, endIndex);
        // The key is assigned before setTextColor because the default colour for a negative input
        // depends on whether the key is empty.
        this.key = theKey;
        setTextColor(initFontColor);
        this.backColor = initBackColor;
    }

    public PlainTextItem(SmartView parent, String theText, int initFlags, int initFontColor, int initBackColor, String theKey) {
        this(parent, theText, -1, -1, initFlags, initFontColor, initBackColor, theKey);
    }

    public PlainTextItem(SmartView parent, String theText, int initFlags, int initFontColor, int initBackColor) {
        this(parent, theText, initFlags, initFontColor, initBackColor, null);
    }

    public PlainTextItem(SmartView parent, String theText, int initFlags) {
        this(parent, theText, initFlags, -1, -1);
    }

    public PlainTextItem(SmartView parent, String theText) {
        this(parent, theText, -1, -1);
    }

    public PlainTextItem(SmartView parent, String theText, int startIndex, int endIndex) {
        this(parent, theText, startIndex, endIndex, 
            3, -1, -1, null);
    }

    private void setTextColor(int color) {
        // A negative colour picks a default: 0 with no key, 255 with a key; for example -1 with
        // key "a" gives 255.
        if (color < 0) {
            color = (StringUtil.isEmpty(this.key)
                ? 0
                : 255);
        }
        this.textColor = color;
    }

    public final void setDisplayText(String text) {
        setTextRange(text, -1, -1);
    }

    public final void setText(String text) {
        // Stores the text through Widget, then resets the display range to the whole text so the
        // next layout rewraps it.
        super.setText(text);
        setDisplayText(text);
    }

    private void setTextRange(String text, int startIndex, int endIndex) {
        // A null text falls back to a single space through StringUtil.orDefault; clearing lines
        // forces a rewrap on the next applyLayout.
        this.displayText = StringUtil.orDefault(text, " ");
        this.lines = null;
        this.totalHeight = 0;
        this.lastLineWidth = 0;
        this.startIndex = startIndex;
        this.endIndex = endIndex;

        // changing text requires re-creating all word wrapper list
    }

    public final synchronized void applyLayout(Font f, int newX, int y0, int limitBottom, int viewWidth) {
        this.endX = newX;
        this.x = newX;
        this.nextY = y0;
        this.endY = y0;
        this.y = y0;

        // Width from the item's start to the right edge; it becomes the reported content width
        // when the text spans more than one line.
        int viewArea = viewWidth - newX;
        if (this.lines == null) {
            this.totalHeight = 0;
            this.layout = new TextWrapper();
            this.lines = new Vector();
            this.layout.wrapText(this.displayText, this.lines, f, newX, viewWidth, -1, this.startIndex, this.endIndex);

            // Dropping the wrapper afterwards makes getLayoutProgress return 0 and cancelLayout a
            // no-op once wrapping is done.
            this.layout = null;
            this.totalHeight = f.getHeight() * this.lines.size();
        }

        // nextY never goes above limitBottom; for example y 10, font height 12 and 3 lines give
        // 46, but limitBottom 50 gives 50.
        this.nextY = Math.max(limitBottom, this.y + f.getHeight() * this.lines.size());
        // With flag 2 the item takes the full row: the end point drops to nextY at column 0, so
        // following content starts on a new line.
        if ((this.flags & 2) != 0) {
            this.endY = this.nextY;
            this.endX = 0;
            this.lastLineWidth = viewWidth - this.x;
        } else {
            if (this.lines.isEmpty()) {
                return;
            }

            // Otherwise the end point is at the last line, so the next item can continue after it:
            // endY is that line's top and endX its right edge. The start offset newX is added only
            // for a single line, for example width 40 at newX 8 gives endX 48 and content width
            // 40.
            this.endY = this.y + f.getHeight() * (this.lines.size() - 1);
            TextLine lastLine = (TextLine)this.lines.elementAt(this.lines.size() - 1);
            int lastLineWidth = f.substringWidth(this.displayText, lastLine.start, lastLine.length());
            this.endX = lastLineWidth + (this.lines.size() == 1 ? newX : 0);
            this.lastLineWidth = (this.lines.size() == 1 ? lastLineWidth : viewArea);
        }
    }

    public final int getLayoutProgress() {
        TextWrapper layout = this.layout;
        return layout == null 
            ? 0
            : layout.getLastIndex();
    }

    // number of characters covered by this item
    public final int getTextLength() {
        // Empty text still counts as one character.
        if (StringUtil.isEmpty(this.displayText)) {
            return 1;
        }
        // With a range set the length is its span, for example 5 to 12 gives 7.
        if (this.startIndex >= 0 && this.endIndex >= 0) {
            return this.endIndex - this.startIndex;
        }
        return this.displayText.length();
    }

    public final void cancelLayout() {
        TextWrapper layout = this.layout;
        if (layout != null) {
            layout.cancel();
        }
    }

    public final int getContentHeight() {
        return this.totalHeight;
    }

    public final int getContentWidth() {
        return this.lastLineWidth;
    }

    public final boolean isSelectableItem() {
        return !StringUtil.isEmpty(this.key);
    }

    /**
     * Hit test line by line using Images.font and Images.lineHeight rather than the font passed to
     * applyLayout; only the first line starts at x, the rest at 0.
     */
    public final boolean isPointInside(int px, int py) {
        if (this.lines == null) {
            return false;
        }

        int y0 = this.y;
        for (int n = 0; n < this.lines.size(); n++) {
            TextLine aLine = (TextLine)this.lines.elementAt(n);
            int height = Images.lineHeight;
            int width = Images.font.substringWidth(this.displayText, aLine.start, aLine.length());
            int x0 = (n == 0 ? this.x : 0);

            if (IoUtil.contains(px, py, x0, y0, width, height)) {
                return true;
            }
            y0 += Images.lineHeight;
        }
        return false;
    }

    public final void paintContent(Graphics g, int x0, int y0, int itemWidth, int clipHeight, int offsetY, boolean focused) {
        if (this.lines == null) {
            return;
        }

        int numLines = this.lines.size();
        int clipTop = y0;
        int clipBottom = clipTop + clipHeight;
        y0 += offsetY;

        int paintColor = this.textColor;
        int paintBackColor = this.backColor;
        int paintFlags = this.flags;
        // A keyed item uses fixed colours and clears flag 0x20 when focused; when unfocused it
        // sets flag 0x40.
        if (!StringUtil.isEmpty(this.key)) {
            if (focused) {
                paintColor = 16777215;
                paintBackColor = 265080063;
                paintFlags = (paintFlags & ~0x20);
            } else {
                paintFlags = (paintFlags | 0x40);
            }
        }

        // The background uses this.backColor, not the focus colour; it is filled when backColor is
        // set with flag 4, or when flags 1 and 2 are both set.
        if ((this.backColor >= 0 && (paintFlags & 4) != 0) ||
            ((paintFlags & 1) != 0 && (paintFlags & 2) != 0)
        ) {
            g.setColor(this.backColor);
            g.fillRect(x0, y0, itemWidth, this.totalHeight);
        }

        int minLineToPaint = Math.max(-y0 / g.getFont().getHeight(), 0);
        int h = g.getFont().getHeight();
        for (int np = minLineToPaint; np < numLines; np++) {
            TextLine aLine = (TextLine)this.lines.elementAt(np);
            int offsetX = (np == 0 ? this.x : 0);
            int adjustedX = x0 + offsetX;

            int currentTop = y0 + np * h;
            // Stops once a line's top reaches the clip bottom, since later lines lie lower still.
            if (currentTop >= clipBottom) {
                break;
            }

            {
                aLine.paint(g, this.displayText, adjustedX + 0, currentTop, paintColor, paintBackColor, paintFlags, itemWidth);
            }
        }
    }

    public PlainTextItem(SmartView parent, InputStream reader) throws IOException {
        this(parent, (String)null);
        IoUtil.readEntries(reader, this);
    }

    /**
     * Field ids: 1 sets the widget text and display text, 2 only the display text, 3 flags, 4 the
     * text colour (negative values get the default), 5 the raw back colour, 6 the key; other ids
     * are ignored.
     */
    public final void setField(byte fieldId, byte[] value) throws IOException {
        switch (fieldId) {
        case 1: {
            setText(StringUtil.decode(value));
            break;
        }
        case 2: {
            setDisplayText(StringUtil.decode(value));
            break;
        }
        case 3: {
            setFlags(IoUtil.bytesToInt(value));
            break;
        }
        case 4: {
            setTextColor(IoUtil.bytesToInt(value));
            break;
        }
        case 5: {
            this.backColor = IoUtil.bytesToInt(value);
            break;
        }
        case 6: {
            setKey(StringUtil.decode(value));
            break;
        }}
    }
}
