/*
 * Static helpers shared across the app. They derive the device language once from the
 * microedition.locale property, compare and edit strings, and convert between text and UTF-8,
 * falling back to the default charset. They also reduce simple HTML to plain text and cut text to
 * a pixel width with a trailing ellipsis. The string helpers accept a null main string and give an
 * empty result or return it unchanged, while the font helpers expect non-null arguments.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Null-safe string helpers, UTF-8 codec and text fitting.
public final class StringUtil {
    /**
     * Computed once at class load: "zh-TW" gives "cn", "en-US" gives "en", and a missing or empty
     * locale gives "en".
     */
    public static String language = languageOf(System.getProperty("microedition.locale"));
    /**
     * Measured once with the shared Images.font; fitLength measures the ellipsis with whatever
     * font it is given instead.
     */
    public static int ellipsisWidth = Images.font.stringWidth("...");

    private static String languageOf(String locale) {
        if (isEmpty(locale)) {
            return "en";
        }
        locale = locale.toLowerCase();
        // Every locale starting with zh maps to "cn", whatever follows.
        if (locale.startsWith("zh")) {
            return "cn";
        }
        // Otherwise the first two characters are kept, so "pt-br" becomes "pt"; a locale of one or
        // two characters is returned as is.
        return locale.length() > 2 ? locale.substring(0, 2) : locale;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String orDefault(String v, String d) {
        return isEmpty(v) ? d : v;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static String decode(byte[] b) {
        if (b == null) {
            return "";
        }
        return decode(b, 0, b.length);
    }

    public static String decode(byte[] b, int off, int len) {
        // Null, an offset at or past the end, or a non-positive length give an empty string. A
        // length running past the end is clipped, so off 8 and len 10 on a 12-byte array decode 4
        // bytes.
        if (b == null || off >= b.length || len <= 0) {
            return "";
        }
        if (len > b.length - off) {
            len = b.length - off;
        }
        try {
            return new String(b, off, len, "UTF-8");
        } catch (Exception e) {
            return new String(b, off, len);
        }
    }

    public static byte[] encode(String s) {
        // Null and empty both give a zero-length array, never null.
        if (isEmpty(s)) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        // A null on either side never matches; an empty prefix matches any non-null array.
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static int compare(String a, String b) {
        // Case-insensitive ordering that treats null as "", so null and "" compare equal.
        return nullToEmpty(a).toLowerCase().compareTo(nullToEmpty(b).toLowerCase());
    }

    public static int indexOfIgnoreCase(String s, String sub, int from) {
        if (s == null) {
            return -1;
        }
        // A null sub is searched as "", which matches at from when from lies within s.
        return s.toLowerCase().indexOf(sub == null ? "" : sub.toLowerCase(), from);
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static String removeSuffix(String s, String suffix) {
        if (endsWith(s, suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    public static String removePrefix(String s, String prefix) {
        if (s != null && prefix != null && s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }

    public static String replace(String s, String from, String to) {
        // A null or empty search string returns s unchanged; an empty from would otherwise match
        // at the same index forever without advancing.
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer buf = new StringBuffer();
        int start = 0;
        int i;
        // Matches are found left to right and never overlap: replacing "aa" with "b" in "aaa"
        // gives "ba".
        while ((i = s.indexOf(from, start)) >= 0) {
            buf.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return buf.append(s.substring(start)).toString();
    }

    /**
     * Adjacent delimiters give empty parts and a trailing delimiter gives a trailing empty part:
     * "a,,b," split on "," gives "a", "", "b", "". A string without the delimiter gives one
     * element.
     */
    public static String[] split(String s, String delim) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int i;
        while ((i = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + delim.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String join(Vector v, String sep) {
        StringBuffer buf = new StringBuffer();
        // A null vector joins to ""; elements are appended through their string form.
        for (int i = 0; v != null && i < v.size(); i++) {
            if (i > 0) {
                buf.append(sep);
            }
            buf.append(v.elementAt(i));
        }
        return buf.toString();
    }

    public static String repeat(char c, int n) {
        StringBuffer buf = new StringBuffer();
        // A count of zero or less gives "".
        for (int i = 0; i < n; i++) {
            buf.append(c);
        }
        return buf.toString();
    }

    public static String pluralize(String word, int n) {
        // Adds an English "s" unless n is exactly 1, so n of 0 turns "file" into "files". A word
        // whose last character is above 127 is returned unchanged, as are null and "".
        if (n == 1 || isEmpty(word) || word.charAt(word.length() - 1) > 127) {
            return word;
        }
        return word + "s";
    }

    public static String lastSegment(String path) {
        String s = nullToEmpty(path);
        // One trailing slash is dropped first, so "dir/sub/" gives "sub"; a path without slashes
        // is returned whole.
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * Works in one left-to-right pass: br, p and div tags become newlines, other tags vanish, and
     * a few entities are decoded. For example "a<b>x</b>&amp;y<br/>z" gives "ax&y\nz".
     */
    public static String toPlainText(String html) {
        if (html == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        int len = html.length();
        int i = 0;
        while (i < len) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    // A '<' with no closing '>' ends the output there, and the rest of the text is
                    // dropped.
                    break;
                }
                String tag = html.substring(i + 1, end).trim().toLowerCase();
                if (tag.startsWith("br") || tag.equals("p") || tag.startsWith("p ") || tag.equals("/p")
                        || tag.equals("div") || tag.equals("/div")) {
                    buf.append('\n');
                }
                i = end + 1;
            } else if (c == '&') {
                int end = html.indexOf(';', i);
                // A '&' with no ';' within the next 8 characters is copied as a literal ampersand,
                // and scanning resumes right after it.
                if (end < 0 || end - i > 8) {
                    buf.append(c);
                    i++;
                    continue;
                }
                String ent = html.substring(i + 1, end);
                if (ent.equals("amp")) {
                    buf.append('&');
                } else if (ent.equals("lt")) {
                    buf.append('<');
                } else if (ent.equals("gt")) {
                    buf.append('>');
                } else if (ent.equals("quot")) {
                    buf.append('"');
                } else if (ent.equals("nbsp")) {
                    buf.append(' ');
                } else if (ent.startsWith("#") && parseInt(ent.substring(1), 10, -1) >= 0) {
                    buf.append((char) parseInt(ent.substring(1), 10, 0));
                } else {
                    // Unknown named entities stay in the text exactly as written, including the
                    // '&' and ';'.
                    buf.append(html.substring(i, end + 1));
                }
                i = end + 1;
            } else {
                buf.append(c);
                i++;
            }
        }
        return buf.toString();
    }

    public static int parseInt(String s, int radix, int dflt) {
        if (s == null) {
            return dflt;
        }
        try {
            // Whitespace is trimmed first; any failure, including empty input or a value outside
            // int range, returns dflt.
            return Integer.parseInt(s.trim(), radix);
        } catch (Exception e) {
            return dflt;
        }
    }

    public static boolean isLetterOrDigit(char c) {
        // ASCII only, so accented letters and other non-ASCII characters give false.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    public static int maxWidth(String[] labels, Font f) {
        // An empty array gives 0; each width comes from FontWidthCache for the given font.
        int max = 0;
        for (int i = 0; i < labels.length; i++) {
            int w = FontWidthCache.stringWidth(f, labels[i]);
            if (w > max) {
                max = w;
            }
        }
        return max;
    }

    public static int fitLength(String s, int off, int len, Font f, int maxW) {
        // Returns an end index, not a length. When the whole slice fits, nothing is cut and no
        // room for the ellipsis is reserved.
        if (f.substringWidth(s, off, len) <= maxW) {
            return off + len;
        }
        // Otherwise room for "..." is reserved and characters are counted while their running
        // width fits. With 6-pixel characters, a 9-pixel ellipsis and maxW 30, avail is 21, so
        // three characters (18) fit and the fourth (24) stops at off + 3.
        int avail = maxW - f.stringWidth("...");
        int end = off;
        int w = 0;
        while (end < off + len) {
            w += f.charWidth(s.charAt(end));
            if (w > avail) {
                break;
            }
            end++;
        }
        // If not even one character fits, end equals off and drawText shows only the ellipsis.
        return end;
    }

    public static void drawText(String s, int off, int len, int maxW, Graphics g, int x, int y) {
        // Uses the Graphics' current font, so the cut matches what is drawn; the ellipsis is
        // placed right after the kept text only when fitLength cut something.
        Font f = g.getFont();
        int end = fitLength(s, off, len, f, maxW);
        g.drawSubstring(s, off, end - off, x, y, Graphics.TOP | Graphics.LEFT);
        if (end < off + len) {
            g.drawString("...", x + f.substringWidth(s, off, end - off), y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
