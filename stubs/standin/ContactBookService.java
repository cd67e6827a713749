// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Service 17 kind 9, the personal contact book (client classes Envelope and EntryList): u8 kind (1 = contacts),
 * i32 id, u8 0 (gz flag), u8 mode (1 add/update, 2 remove), then contacts: str8 uid, u8 n, n × {u8 field, str16}
 * with fields 2 email, 3 name, 4 mobile, 5 home, 6 office. A contact without uid gets one (or the uid of a stored
 * contact with the same email, else the same name) and is sent back in a mode 1 batch so the client learns it.
 * After each login the whole book is sent as one mode 1 batch. It is joined to PimSyncService as the handler of kind
 * 9. Data: dataDir/contacts.properties ("user|uid|field" = value).
 */
public final class ContactBookService implements Service {
    public static final int TYPE = 17;
    private static final int[] FIELDS = {2, 3, 4, 5, 6};

    private final Server server;
    private final Properties db = new Properties();
    private int counter;

    public ContactBookService(Server server) {
        this.server = server;
        server.loadData("contacts.properties", db);
    }

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        r.u8();
        int id = r.i32();
        r.u8();
        int mode = r.u8();
        String me = session.user().name;
        Vector changed = new Vector();
        while (r.available() > 0) {
            String uid = r.str8();
            String[] values = new String[7];
            int n = r.u8();
            for (int i = 0; i < n; i++) {
                int field = r.u8();
                String v = r.str16();
                if (field >= 2 && field <= 6) {
                    values[field] = v;
                }
            }
            if (mode == 2) {
                remove(me, uid);
            } else if (mode == 1) {
                changed.addElement(put(me, uid, values));
            }
        }
        if (changed.size() > 0) {
            session.reply(p, batch(id, me, changed));
        }
    }

    public void loggedIn(Session session) {
        String me = session.user().name;
        Vector uids = getContacts(me);
        if (uids.size() > 0) {
            session.send(Packet.service(TYPE, null, batch((int) (System.currentTimeMillis() / 1000L), me, uids)));
        }
    }

    /** The uids of user's stored contacts. */
    public synchronized Vector getContacts(String user) {
        Vector v = new Vector();
        String prefix = user + "|";
        for (Enumeration e = db.propertyNames(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            if (k.startsWith(prefix) && k.endsWith("|3")) {
                v.addElement(k.substring(prefix.length(), k.length() - 2));
            }
        }
        return v;
    }

    /** A field of a stored contact: 2 email, 3 name, 4 mobile, 5 home, 6 office; null if there is no such contact. */
    public synchronized String getField(String user, String uid, int field) {
        return db.getProperty(user + "|" + uid + "|" + field);
    }

    /** Adds a contact to user's book as the client would (name, email, mobile); returns its uid. */
    public String addContact(String user, String name, String email, String mobile) {
        return put(user, "", new String[]{null, null, email, name, mobile, null, null});
    }

    /** Stores a contact and returns its uid (a new one, or the stored contact with the same email, else name). */
    private synchronized String put(String user, String uid, String[] values) {
        if (uid.length() == 0 || getField(user, uid, 3) == null) {
            String match = uid.length() == 0 ? find(user, values) : null;
            uid = match != null ? match : uid.length() > 0 ? uid : "c" + System.currentTimeMillis() + "-" + (++counter);
        }
        for (int i = 0; i < FIELDS.length; i++) {
            String v = values[FIELDS[i]];
            db.setProperty(user + "|" + uid + "|" + FIELDS[i], v == null ? "" : v);
        }
        save();
        return uid;
    }

    private String find(String user, String[] values) {
        Vector uids = getContacts(user);
        for (int f = 2; f <= 3; f++) {
            if (values[f] == null || values[f].length() == 0) {
                continue;
            }
            for (int i = 0; i < uids.size(); i++) {
                String uid = (String) uids.elementAt(i);
                if (values[f].equalsIgnoreCase(getField(user, uid, f))) {
                    return uid;
                }
            }
            return null;
        }
        return null;
    }

    private synchronized void remove(String user, String uid) {
        for (int i = 0; i < FIELDS.length; i++) {
            db.remove(user + "|" + uid + "|" + FIELDS[i]);
        }
        save();
    }

    private synchronized byte[] batch(int id, String user, Vector uids) {
        Wire.Writer w = new Wire.Writer().u8(1).i32(id).gz0().u8(1);
        for (int i = 0; i < uids.size(); i++) {
            String uid = (String) uids.elementAt(i);
            w.str8(uid).u8(FIELDS.length);
            for (int f = 0; f < FIELDS.length; f++) {
                w.u8(FIELDS[f]).str16(getField(user, uid, FIELDS[f]));
            }
        }
        return w.toByteArray();
    }

    private void save() {
        server.storeData("contacts.properties", db);
    }
}
