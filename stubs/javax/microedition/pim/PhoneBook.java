/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves: the plain phone book
 * behind PIM.getInstance(). It reads the text file named by the system property "morange.phonebook",
 * one contact per line: name;mobile;email[;office;home]. Empty lines and lines starting with '#' are skipped.
 * Without the property the phone book is empty.
 */
package javax.microedition.pim;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PhoneBook extends PIM {

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("List type not supported: " + pimListType);
        }
        if (mode != READ_ONLY) {
            throw new SecurityException("The phone book is read-only");
        }
        Vector entries = new Vector();
        String path = System.getProperty("morange.phonebook");
        if (path != null && path.length() > 0) {
            try {
                readEntries(path, entries);
            } catch (IOException e) {
                throw new PIMException("Cannot read phone book " + path + ": " + e);
            }
        }
        return new PhoneBookList(entries);
    }

    private static void readEntries(String path, Vector entries) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            byte[] buf = new byte[4096];
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
            String text = new String(all.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0 && !line.startsWith("#")) {
                    entries.addElement(new PhoneBookEntry(fields(line)));
                }
            }
        } finally {
            in.close();
        }
    }

    /** Splits a line on ';' and keeps empty fields: name, mobile, email, office, home. */
    private static String[] fields(String line) {
        String[] f = new String[] { "", "", "", "", "" };
        int start = 0;
        for (int i = 0; i < f.length && start <= line.length(); i++) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            f[i] = line.substring(start, end).trim();
            start = end + 1;
        }
        return f;
    }
}
