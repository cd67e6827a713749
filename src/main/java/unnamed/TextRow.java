/*
 * Holds one reusable menu row of text with optional icons and draws it, marking the selected row.
 * Rows are filled with setContent and cleared with reset. activate passes the row to its listener,
 * or with no listener uses the KIND_LEFT and KIND_RIGHT tags to call the navigator's
 * selectPrevious or selectNext.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRow {
    /**
     * activate compares tags by identity, so only these exact instances trigger navigation.
     */
    public static final Integer KIND_PLAIN = new Integer(1);
    public static final Integer KIND_LEFT = new Integer(2);
    public static final Integer KIND_RIGHT = new Integer(3);
    private String caption;
    private Image leftIcon;
    private Image rightIcon;
    private int alignment;
    public Object tag;
    private AppComponent listener;

    public static Font font = Images.font;
    public static int fontHeight = Images.fontHeight;
    public static int baselineOffset = Images.baselineOffset;

    public static TextRow getItem(Vector v, int index) {
        return (TextRow) v.elementAt(index);
    }

    public static void resetAll(Vector v) {
        int i = 0;
        while (i < v.size()) {
            getItem(v, i).reset();
            i++;
        }
    }

    public TextRow() {
        reset();
    }

    public synchronized final void reset() {
        caption = null;
        leftIcon = null;
        rightIcon = null;
        tag = null;
        listener = null;
        alignment = 0;
    }

    public final boolean isEmpty() {
        return caption == null;
    }

    public synchronized final void setItem(String text, Image icon, Object tag, AppComponent listener, int alignment) {
        setContent(text, icon, null, tag, listener, alignment);
    }

    public synchronized final void setContent(String text, Image leftIcon, Image rightIcon, Object tag, AppComponent listener, int alignment) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.tag = tag;
        this.listener = listener;
        this.alignment = alignment;
        // Fits the text into the screen width minus both margins and the left icon. For example,
        // if only 20 of 30 characters fit, the caption becomes those 20 plus "...".
        int offset = StringUtil.fitLength(text, 0, text.length(), font,
                BaseScreen.screenWidth - MORANGE.instance.navigator.marginX * 2 - (leftIcon == null ? 0 : leftIcon.getWidth()));
        this.caption = (offset < text.length()) ? (text.substring(0, offset) + "...") : text;
    }

    public final void activate() {
        // A listener takes priority over the navigation tags.
        if (listener != null) {
            listener.onItemAction(this);
        } else if (tag == KIND_LEFT) {
            MORANGE.instance.navigator.selectPrevious();
        } else if (tag == KIND_RIGHT) {
            MORANGE.instance.navigator.selectNext();
        }
    }

    public final boolean paint(Graphics g, int x, int y, int w, int h, boolean selected) {
        // Returns false without drawing for a cleared row, and true once drawn.
        if (isEmpty()) return false;

        if (selected) {
            IoUtil.drawTiledBar(g, x, y - 1, w + 1, h + 1, 0x555555);
        }

        int addx = 0;
        if (leftIcon != null) {
            g.drawImage(leftIcon, x, y + (h - leftIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

            // The right icon is drawn only when a left icon exists, aligned to that icon's
            // bottom-right corner as an overlay.
            Image ri;
            if ((ri = rightIcon) != null && ri != Images.emptyImage && ri != Images.emptyImage && ri != Images.emptyImage) {
                g.drawImage(ri, x + leftIcon.getWidth() - ri.getWidth(),
                        y + leftIcon.getHeight() - ri.getHeight(),
                        0);
            }

            // Text starts after the left icon plus a 3-pixel gap.
            addx += leftIcon.getWidth() + 3;
        }

        int drawx = x + addx;
        int drawy = y + baselineOffset;

        g.setFont(font);
        g.setColor(selected ? 0xffffff : 0x000000);
        String text;
        if ((text = caption) != null) {
            if (alignment == 1) {
                int textWidth = FontWidthCache.stringWidth(font, text);
                int brackWidth = font.charWidth('[');
                // Alignment 1 right-aligns the caption inside brackets. The text ends one bracket
                // width plus addx short of the right edge, with '[' just left of it and ']' just
                // after.
                drawx = x + w - textWidth - addx - brackWidth;
                g.drawChar('[', drawx - brackWidth, drawy, Graphics.TOP | Graphics.LEFT);
                g.drawChar(']', drawx + textWidth, drawy, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString(text, drawx, drawy, Graphics.TOP | Graphics.LEFT);
        }

        if (selected) {
            // The '>' marker sits left of x, one '>' and one space width out, drawn in black over
            // the bar.
            int markx = x - font.charWidth('>') - font.charWidth(' ');
            g.setColor(0);
            g.drawChar('>', markx, drawy, Graphics.TOP | Graphics.LEFT);
        }

        return true;
    }
}
