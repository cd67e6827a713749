/*
 * Walks the device contact list once and hands each contact's name, first email, and mobile, work
 * and home numbers to the sink, skipping entries where all five are empty. State starts at 0 and
 * prepare moves it to 1. The first later setState call fixes the outcome: 2 for security or other
 * failures, 3 when memory runs out, 4 when stopped and 0 when the walk completes. The worker wakes
 * anything waiting on the shared lock once the state is set.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * Imports the phone book through JSR-75 PIM. Loaded by PimSupport.createContactImporter and driven by
 * ContactsScreen: prepare (set up), openPhoneBook (open the list, true on success), startImport (import on a
 * worker thread, then notify the lock), stopImport (stop and close). getState indexes STATUS_MESSAGES.
 */
public final class PimContactImporter implements ContactImporter, Runnable {
    private PhoneContactListener sink;
    private Object lock;
    /**
     * 0 before prepare and after a completed walk; setState changes it at most once per prepare.
     */
    private byte state = 0;
    /**
     * Volatile because stopImport runs on a different thread from the import loop that reads it.
     */
    private volatile boolean stopped;
    private PIMList list;
    private Enumeration entries;

    public PimContactImporter() {
    }

    public final void prepare(PhoneContactListener sink, Object lock) {
        this.sink = sink;
        this.lock = lock;
        stopped = false;
        state = 1;
    }

    /** Opens the phone book; returns false, with the state set, when it cannot be read. */
    public final boolean openPhoneBook() {
        try {
            // Opened read-only. On any failure close releases whatever was opened, and the method
            // returns false with the state already set.
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            entries = list.items();
            return true;
        } catch (SecurityException e) {
            setState((byte) 2);
        } catch (OutOfMemoryError e) {
            setState((byte) 3);
        } catch (Exception e) {
            setState((byte) 2);
        }
        close();
        return false;
    }

    public final void startImport() {
        new Thread(this).start();
    }

    public final void run() {
        byte result = 0;
        try {
            // The stop flag is checked before each contact, so a stop takes effect between
            // contacts.
            while (!stopped && entries.hasMoreElements()) {
                javax.microedition.pim.Contact c = (javax.microedition.pim.Contact) entries.nextElement();
                String name = getName(c);
                String email = getValue(c, javax.microedition.pim.Contact.EMAIL);
                String mobile = getNumber(c, javax.microedition.pim.Contact.ATTR_MOBILE);
                String office = getNumber(c, javax.microedition.pim.Contact.ATTR_WORK);
                String home = getNumber(c, javax.microedition.pim.Contact.ATTR_HOME);
                if (name.length() + email.length() + mobile.length() + office.length() + home.length() > 0) {
                    sink.onPhoneContact(name, email, mobile, office, home);
                }
            }
        } catch (SecurityException e) {
            result = 2;
        } catch (OutOfMemoryError e) {
            result = 3;
        } catch (Exception e) {
            // Once stopImport has set the flag and closed the list, the exception that follows
            // counts as a stop (4), not a failure.
            result = stopped ? (byte) 4 : (byte) 2;
        }
        // A stop overrides the loop's result, and because setState only replaces state 1, a value
        // already set by stopImport is kept.
        setState(stopped ? (byte) 4 : result);
        // Notified only after the state is final, so a waiter woken here reads the outcome through
        // getState.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final synchronized byte getState() {
        return state;
    }

    /** Stops the import (cancelled if it was still running) and closes the phone book. */
    public final void stopImport() {
        // The flag is set before closing so the worker sees the stop; setState fixes 4 only if the
        // import had not already ended.
        stopped = true;
        setState((byte) 4);
        close();
    }

    /** Sets the final state once; later calls are ignored. */
    private synchronized void setState(byte s) {
        // Only the in-progress state 1 can be replaced: after stopImport sets 4, the worker's
        // later 0 or 4 is ignored.
        if (state == 1) {
            state = s;
        }
    }

    /**
     * Errors while closing are ignored, and both fields are cleared in any case, so a second call
     * closes nothing.
     */
    private void close() {
        try {
            if (list != null) {
                list.close();
            }
        } catch (Exception e) {
        }
        list = null;
        entries = null;
    }

    private String getName(javax.microedition.pim.Contact c) {
        // A non-empty formatted name wins. Otherwise the given and family names are joined and
        // trimmed, so a given name with a null family name comes back without the trailing space.
        String name = getValue(c, javax.microedition.pim.Contact.FORMATTED_NAME);
        if (name.length() > 0 || !list.isSupportedField(javax.microedition.pim.Contact.NAME)
                || c.countValues(javax.microedition.pim.Contact.NAME) == 0) {
            return name;
        }
        String[] parts = c.getStringArray(javax.microedition.pim.Contact.NAME, 0);
        String given = StringUtil.nullToEmpty(parts[javax.microedition.pim.Contact.NAME_GIVEN]);
        String family = StringUtil.nullToEmpty(parts[javax.microedition.pim.Contact.NAME_FAMILY]);
        return (given + " " + family).trim();
    }

    private String getValue(javax.microedition.pim.Contact c, int field) {
        // Only the first value of the field is read; an unsupported or empty field gives "" so the
        // caller can add lengths without null checks.
        if (!list.isSupportedField(field) || c.countValues(field) == 0) {
            return "";
        }
        return StringUtil.normalize(c.getString(field, 0));
    }

    /** The number with the given attribute; for mobile, else the first number marked neither work nor home. */
    private String getNumber(javax.microedition.pim.Contact c, int attribute) {
        int tel = javax.microedition.pim.Contact.TEL;
        if (!list.isSupportedField(tel)) {
            return "";
        }
        // Example: for a contact with a home number and an untagged number, asking for mobile
        // finds no mobile tag in the first pass and returns the untagged number in the second,
        // while asking for work returns "".
        int n = c.countValues(tel);
        for (int i = 0; i < n; i++) {
            if ((c.getAttributes(tel, i) & attribute) != 0) {
                return StringUtil.normalize(c.getString(tel, i));
            }
        }
        if (attribute == javax.microedition.pim.Contact.ATTR_MOBILE) {
            int other = javax.microedition.pim.Contact.ATTR_WORK | javax.microedition.pim.Contact.ATTR_HOME;
            for (int i = 0; i < n; i++) {
                if ((c.getAttributes(tel, i) & other) == 0) {
                    return StringUtil.normalize(c.getString(tel, i));
                }
            }
        }
        return "";
    }
}
