/*
 * Holds the bounds of one line within a text and draws that part in the current font, optionally
 * over a background and with an underline.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
    One wrapped line: the range [start, end) of a text.
*/
public final class TextLine {
    public int start;
    public int end;

    public TextLine(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int length() {
        return end - start;
    }

    // Draws the line at (x, y), clipped to width; returns the line height.
    public final int paint(Graphics g, String text, int x, int y, int color, int bgColor, int flags, int width) {
        Font f = g.getFont();
        int h = f.getHeight();
        int len = length();
        // A null, empty or out-of-range line draws nothing but still returns one font height, so
        // callers can keep advancing y.
        if (text == null || len <= 0 || start + len > text.length()) {
            return h;
        }
        int textWidth = Math.min(f.substringWidth(text, start, len), width);
        // A negative bgColor means no background. A value with any top-byte bits set, such as
        // 0x01FF0000, passes its low 24 bits to IoUtil.drawTiledBar instead of a flat fill.
        if (bgColor >= 0) {
            if ((bgColor & 0xFF000000) != 0) {
                IoUtil.drawTiledBar(g, x, y, textWidth, h, bgColor & 0xFFFFFF);
            } else {
                g.setColor(bgColor);
                g.fillRect(x, y, textWidth, h);
            }
        }
        // The caller's clip is saved and then narrowed to the line box, so long text is cut at
        // width; it is restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width, h);
        g.setColor(color < 0 ? 0 : color);
        g.drawSubstring(text, start, len, x, y, Graphics.TOP | Graphics.LEFT);
        // Flag 0x40 draws a one-pixel underline on the bottom row, as wide as the background.
        if ((flags & 0x40) != 0) {
            g.drawLine(x, y + h - 1, x + textWidth - 1, y + h - 1);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return h;
    }
}
