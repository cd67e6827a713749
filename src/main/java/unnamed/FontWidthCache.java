package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

// Per-font cache of measured string widths.
public final class FontWidthCache {
    private static Hashtable cache = new Hashtable();
    private Font font;
    private Hashtable widths;

    private FontWidthCache(Font f) { 
        this.font = f;
        this.widths = new Hashtable();
    }

    /**
     * One instance per Font, created on first request; the static table keeps every font's entry
     * for as long as the class is loaded.
     */
    private static FontWidthCache forFont(Font f) {
        FontWidthCache info = (FontWidthCache)cache.get(f);
        if (info == null) {
            info = new FontWidthCache(f);
            cache.put(f, info);
        }
        return info;
    }

    public static int stringWidth(Font f, String s) {
        return forFont(f).measure(s);
    }

    private int measure(String s) {
        // Empty input returns 0 without asking the font or growing the table.
        if (StringUtil.isEmpty(s)) {
            return 0;
        }

        // check if we have measured this string
        Integer value = (Integer)widths.get(s);
        if (value == null) {
            value = new Integer(this.font.stringWidth(s));
            this.widths.put(s, value);
        }

        // when cache reaches certain size, 
        // we discard all and re-build on-the fly all over again.
        if (this.widths.size() >= 511) {
            // The clear runs after the put, so the value just returned stays correct. The table
            // never holds more than 511 entries; after a clear, widths are measured again on
            // demand.
            this.widths.clear();
        }
        return value.intValue();
    }
}
