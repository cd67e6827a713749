/*
 * Loads translated strings from bundled key=value resources into a shared table and translates
 * text by looking it up, using the text itself when no entry exists. loadLanguage must run before
 * the date name arrays are read, since it fills them through translate.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class Lang {
    /**
     * Comes from the DefaultDomain application property, with a built-in fallback when it is
     * absent.
     */
    public static final String defaultEmailDomain = StringUtil.orDefault(MORANGE.instance.getAppProperty("DefaultDomain"), "@mail.example");
    private static Hashtable strings = new Hashtable();
    public static String[] dayNames;
    public static String[] monthNames;

    public static void loadLanguage() {
        loadStrings("/lang.txt", strings, null);
        // Both files load into the same table, so a key in the second file replaces the first
        // file's value.
        loadStrings("/langext.txt", strings, null);
        loadDateNames();
    }

    public static void loadStrings(String resource, Hashtable map, Vector keys) {
        InputStream is = MORANGE.instance.getClass().getResourceAsStream(resource);
        if (is == null) return;
        InputStreamReader reader;
        try {
            reader = new InputStreamReader(is, "UTF-8");
        } catch (Exception e) {
            reader = new InputStreamReader(is);
        }

        try {
            StringBuffer buf = new StringBuffer();
            String key = null;
            while (true) {
                // read returns -1 at end of stream, which casts to char 0xFFFF and ends the loop.
                char c = (char) reader.read();
                if (c == '\uffff') break;
                // A '#' counts as a comment only while the buffer is empty, which is at line start
                // or right after the '='.
                if (c == '#' && buf.length() == 0) {
                    while (c != '\n') {
                        if (c == '\uffff') break;
                        c = (char) reader.read();
                    }
                } else if (c == '=' && key == null) {
                    key = buf.toString();
                    buf.delete(0, buf.length());
                    continue;
                } else if (c == '\\') {
                    // The supported escapes are \n, \\ and \=, and any other escaped character is
                    // dropped.
                    c = (char) reader.read();
                    if (c == 'n') {
                        buf.append('\n');
                    } else if (c == '\\') {
                        buf.append('\\');
                    } else if (c == '=') {
                        buf.append('=');
                    }
                } else if (c == '\n') {
                    // An entry is stored only when its newline is read, and lines without a key
                    // are ignored.
                    if (!StringUtil.isEmpty(key)) {
                        map.put(key, buf.toString());
                        if (keys != null) {
                            keys.addElement(key);
                        }
                    }
                    buf.delete(0, buf.length());
                    key = null;
                } else {
                    if (c != '\r') {
                        buf.append(c);
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            reader.close();
        } catch (Exception e) {
        }
    }

    public static String translate(String s) {
        return lookup(strings, s);
    }

    public static String lookup(Hashtable table, String key) {
        return StringUtil.orDefault((String) table.get(key), key);
    }

    private static void loadDateNames() {
        dayNames = new String[]{
                translate("Sun"), translate("Mon"), translate("Tue"),
                translate("Wed"), translate("Thu"), translate("Fri"),
                translate("Sat")
        };
        monthNames = new String[]{
                translate("Jan"), translate("Feb"), translate("Mar"),
                translate("Apr"), translate("May"), translate("Jun"),
                translate("Jul"), translate("Aug"), translate("Sep"),
                translate("Oct"), translate("Nov"), translate("Dec")
        };
    }
}
