/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.PIM), which no registry serves.
 * Only the members the MIDlet calls are declared. getInstance() returns a plain phone book:
 * the contacts in the text file named by the system property "morange.phonebook"
 * (one contact per line: name;mobile;email[;office;home]). The real phone supplies this API.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PhoneBook();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
