/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the contact list of the plain phone book behind PIM.getInstance().
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

final class PhoneBookList implements ContactList {
    private Vector entries;

    PhoneBookList(Vector entries) {
        this.entries = entries;
    }

    public Enumeration items() throws PIMException {
        if (entries == null) {
            throw new PIMException("List closed");
        }
        return entries.elements();
    }

    public boolean isSupportedField(int field) {
        // Fixed to three fields here, whereas a device's list answers by the fields it keeps.
        return field == Contact.FORMATTED_NAME || field == Contact.EMAIL || field == Contact.TEL;
    }

    public void close() throws PIMException {
        entries = null;
    }
}
