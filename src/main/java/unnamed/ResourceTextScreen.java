/*
 * loadResource empties the screen, reads the resource through the MORANGE instance's class and
 * decodes it with IoUtil and StringUtil, adds the entries, then rebuilds the commands and shows
 * itself. A missing resource, or one that fails to read, is logged and leaves an empty screen that
 * is still shown.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
    Shows a text file from the jar (help, terms), one paragraph per line of the file.
*/
public class ResourceTextScreen extends SmartView {

    public ResourceTextScreen(String title, Image icon) {
        super(title, icon, false);
    }

    public final void loadResource(String path) {
        clearItems();
        String text = null;
        InputStream in = null;
        try {
            in = MORANGE.instance.getClass().getResourceAsStream(path);
            if (in != null) {
                text = StringUtil.decode(IoUtil.readAll(in));
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("ResourceTextScreen: " + path + " " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        if (text != null) {
            // A leading U+FEFF byte-order mark is skipped.
            int start = text.length() > 0 && text.charAt(0) == '\uFEFF' ? 1 : 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // A trailing \r is dropped, so CRLF files give the same entries.
                int lineEnd = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
                // Empty lines are kept, but text after the last newline is added only if it is
                // non-empty, so a file ending in a newline gets no empty final entry.
                if (end < text.length() || lineEnd > start) {
                    addSimpleEntry(text.substring(start, lineEnd));
                }
                start = end + 1;
            }
        }
        rebuildCommandItems();
        show();
    }
}
