/*
 * Splits text into TextLine index ranges that fit a pixel width. It breaks at newlines and, on
 * overflow, after the last non-word character, or mid-word when there is none. One shared instance
 * serializes calls through the synchronized wrapText. cancel is unsynchronized, so it can stop a
 * wrap running on another thread, and getLastIndex reports the last index examined.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    private static final TextWrapper instance = new TextWrapper();
    
    private int textLength = 0;
    private int lastIndex = 0;
    private volatile boolean running = true;

    /**
     * The first line is indent pixels narrower. A maxLines above 0 stops early, and a negative
     * start or end means the text start or end. Lines are appended to the caller's vector.
     */
    public final synchronized void wrapText(String string, Vector lines, Font font, int indent, int width, int maxLines, int start, int end) {
        running = true;

        textLength = string.length();
        if (end > start && start >= 0) {
            textLength = end - start;
        }

        int lineWidth = 0;
        int canBreak = -1;
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = string.length();
        }
        int lineStart = start;
        int i;
        for (i = start; i < end; ++i) {
            if (!running) {
                return;
            }
            lastIndex = i;
            if (maxLines > 0 && lines.size() >= maxLines) {
                break;
            }
            int allowedWidth = lines.isEmpty() ? width - indent : width;
            char ch = string.charAt(i);
            if (ch == '\r' || ch == '\n') {
                TextLine line = new TextLine(lineStart, i);
                lines.addElement(line);
                lineWidth = 0;
                canBreak = -1;
                lineStart = i + 1;
                // A CR LF pair ends one line, not two.
                if (ch == '\r' && lineStart < end
                        && string.charAt(lineStart) == '\n') {
                    ++lineStart;
                    ++i;
                }
                continue;
            }

            if (!isWordChar(ch)) {
                canBreak = i;
            }
            int nextLineWidth = lineWidth + font.charWidth(ch);
            if (nextLineWidth > allowedWidth) {
                // at least one char wide
                if (i - lineStart == 0) {
                    ++i;
                }
                // Backs up to just after the last break character, so the word moves to the next
                // line. For "ab cd" overflowing at 'd', i becomes 3 and the line is [0,3).
                if (isWordChar(ch) && canBreak >= 0) {
                    i = canBreak + 1;
                }
                int newI = i - 1;
                TextLine line = new TextLine(lineStart, i);
                lines.addElement(line);
                lineWidth = 0;
                canBreak = -1;
                lineStart = i;
                // The loop's ++i resumes at lineStart, so the overflowing character is measured
                // again on the new line.
                i = newI;
                continue;
            }
            lineWidth = nextLineWidth;
        }
        // Remaining text becomes the last line; a trailing newline adds no empty line.
        if (i - lineStart > 0) {
            TextLine line = new TextLine(lineStart, i);
            lines.addElement(line);
        }
    }

    public static synchronized TextWrapper getInstance() {
        return instance;
    }

    public final int getLastIndex() {
        return textLength > 0
            ? lastIndex :0;
    }

    public final void cancel() {
        running = false;
    }
    
    /**
     * Letters, digits and the listed punctuation belong to words and never mark a break point.
     */
    private static boolean isWordChar(char c) {
        return StringUtil.isLetterOrDigit(c) || "\"#$%'():[]{}".indexOf(c) >= 0;
    }
}
