// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Service 3, email (client class ProtocolMessage). Keeps each user's email accounts and inbox.
 * A mail sent (kind 1, or 2 for reply/forward) goes to the inbox of the user who owns each recipient address: the
 * user whose own name is that address, else a user who added it as an account. It is pushed as 101 when that user
 * is online, else counted in the 104 sent after the next account list (8) and fetched with 11. The sender gets
 * {1|2, u8 0 delivered / 2 failed} with the mail id as tag; a recipient nobody owns makes the delivery fail.
 * Accounts (6) are verified as far as a stand-in can: the address must be well formed (else status 4), and an
 * address that is a stand-in user's own needs that user's password (else status 2).
 * With a data directory the boxes are kept in dataDir/email/.
 */
public final class EmailService implements Service {
    public static final int TYPE = 3;
    /** Body characters sent in a 101 unless the client asked for another size with kind 11. */
    static final int DEFAULT_MAX_SIZE = 2048;

    /** Account status values (client EmailAccount.statusMessages). */
    public static final int OK = 0, WRONG_LOGIN = 2, CANNOT_DETECT = 4;
    /** Delivery results of kinds 1/2. */
    public static final int DELIVERED = 0, FAILED = 2;

    private final Server server;
    private int counter;

    EmailService(Server server) {
        this.server = server;
    }

    /** An email account a user added. */
    public static final class Account implements Serializable {
        public String address;
        public int type;
        public String host = "";
        public String username = "";
        String password = "";
        public int status;
    }

    /** A mail in a user's inbox. */
    public static final class Mail implements Serializable {
        /** The inbox account (recipient address) and the server's id for the mail. */
        public String account, id;
        public String subject = "", fromAddress = "", fromName = "", text = "";
        public int date;
        public Vector to = new Vector(), cc = new Vector();
        /** Attachments as {name, file reference, Integer size}. */
        Vector attachments = new Vector();
        /** Sent to the client (101) already. */
        public boolean pushed;
    }

    static final class Box implements Serializable {
        final Vector accounts = new Vector();
        final Vector inbox = new Vector();
        /** "sender id recipient" of mails delivered, so that a resend delivers only what failed. */
        final Vector delivered = new Vector();
        int maxSize = DEFAULT_MAX_SIZE;
    }

    // ---------------------------------------------------------------- wire

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        User u = session.user();
        switch (kind) {
            case 8: // account list, then the number of mails waiting
                session.reply(p, accountList(u));
                session.reply(p, new Wire.Writer().u8(104).i32(waiting(u)).toByteArray());
                break;
            case 6: {
                Account a = readAccount(r);
                verifyAndAdd(u, a);
                session.reply(p, new Wire.Writer().u8(6).bytes(writeAccount(a)).toByteArray());
                break;
            }
            case 7:
                deleteAccount(u, r.str8());
                break;
            case 11: {
                int count = r.i32();
                int maxSize = r.i32();
                Vector mails = take(u, count, maxSize);
                for (int i = 0; i < mails.size(); i++) {
                    session.send(newMail((Mail) mails.elementAt(i), maxSize));
                }
                break;
            }
            case 1:
            case 2: {
                String original = kind == 2 ? r.str8() : null;
                int result = send(u, r, original == null ? null : find(u, null, original));
                session.reply(p, new Wire.Writer().u8(kind).u8(result).toByteArray());
                break;
            }
            case 3: {
                String account = r.str8();
                String id = r.str8();
                int offset = r.i32();
                int length = r.i32();
                Mail m = find(u, account, id);
                String text = m == null ? "" : m.text;
                int from = Math.max(0, Math.min(offset, text.length()));
                int to = length <= 0 ? text.length() : Math.min(text.length(), from + length);
                String part = text.substring(from, to);
                session.reply(p, new Wire.Writer().u8(3).gz0().str8(account).str8(id)
                        .i32(text.length()).i32(part.length()).blk32(Wire.utf8(part)).toByteArray());
                break;
            }
            case 4:
                delete(u, r.str8(), r.str8());
                break;
            case 9: // stop push: the stand-in pushes only to online sessions anyway
            case 12: // contacts of the mail: nothing to keep
                break;
            default:
                server.log("3: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
        // the client asks with 8 after each login; 104 then tells it what waits
    }

    private static Account readAccount(Wire.Reader r) {
        Account a = new Account();
        a.address = r.str8().trim();
        int n = r.u8();
        for (int i = 0; i < n; i++) {
            switch (r.u8()) {
                case 1: a.type = r.u8(); break;
                case 2: a.host = r.str8(); break;
                case 3: a.username = r.str8(); break;
                case 4: a.password = r.str8(); break;
                case 5: a.status = r.u8(); break;
                default: return a;
            }
        }
        return a;
    }

    /** str8 address | u8 4 | 1 type | 2 host | 3 user name | 5 status (the password stays on the phone). */
    private static byte[] writeAccount(Account a) {
        return new Wire.Writer().str8(a.address).u8(4).u8(1).u8(a.type == 0 ? 1 : a.type).u8(2).str8(a.host)
                .u8(3).str8(a.username).u8(5).u8(a.status).toByteArray();
    }

    private byte[] accountList(User u) {
        Wire.Writer w = new Wire.Writer().u8(8);
        synchronized (this) {
            Vector v = box(u).accounts;
            for (int i = 0; i < v.size(); i++) {
                w.bytes(writeAccount((Account) v.elementAt(i)));
            }
        }
        return w.toByteArray();
    }

    /** 101: gz flag 0, then the EmailMessage record with at most maxSize body characters. */
    static Packet newMail(Mail m, int maxSize) {
        String text = m.text;
        String part = maxSize > 0 && text.length() > maxSize ? text.substring(0, maxSize) : text;
        Wire.Writer w = new Wire.Writer().u8(101).gz0().str8(m.account).str8(m.id).str16(m.subject).i32(m.date).u8(0)
                .str8(m.fromAddress).str8(m.fromName).str8("").str8("");
        contacts(w, m.to);
        contacts(w, m.cc);
        w.u8(0);
        w.i32(text.length()).i32(part.length()).blk32(Wire.utf8(part));
        w.u8(m.attachments.size());
        for (int i = 0; i < m.attachments.size(); i++) {
            Object[] a = (Object[]) m.attachments.elementAt(i);
            w.str8((String) a[0]).str16((String) a[1]).i32(((Integer) a[2]).intValue());
        }
        return Packet.service(TYPE, null, w.toByteArray());
    }

    private static void contacts(Wire.Writer w, Vector v) {
        w.u8(v.size());
        for (int i = 0; i < v.size(); i++) {
            String[] c = (String[]) v.elementAt(i);
            w.str8(c[0]).str8(c[1]);
        }
    }

    private static Vector readContacts(Wire.Reader r) {
        Vector v = new Vector();
        int n = r.u8();
        for (int i = 0; i < n; i++) {
            v.addElement(new String[]{r.str8().trim(), r.str8()});
        }
        return v;
    }

    /** Reads an EmailMessage and delivers it; a reply or forward quotes the original below. */
    private int send(User u, Wire.Reader r, Mail original) {
        String account = r.str8();
        String id = r.str8();
        String subject = r.str16();
        int date = r.i32();
        r.u8();
        String[] from = {r.str8(), r.str8()};
        r.str8();
        r.str8();
        Vector to = readContacts(r);
        Vector cc = readContacts(r);
        Vector bcc = readContacts(r);
        r.i32();
        r.i32();
        String text = Wire.text(r.blk32());
        if (original != null) {
            text += "\n\n--- Original Message ---\nFrom: " + original.fromAddress + "\nSubject: " + original.subject
                    + "\n\n" + original.text;
        }
        Vector attachments = new Vector();
        int n = r.u8();
        for (int i = 0; i < n; i++) {
            attachments.addElement(new Object[]{r.str8(), r.str16(), new Integer(r.i32())});
        }
        String fromAddress = from[0].length() > 0 ? from[0] : account.length() > 0 ? account : u.name;
        return deliver(u.name, id, fromAddress, from[1], to, cc, bcc, subject, date, text, attachments);
    }

    // ---------------------------------------------------------------- mailboxes

    private synchronized Box box(User u) {
        Box b = (Box) u.data.get("email");
        if (b == null) {
            b = load(u);
            u.data.put("email", b);
        }
        return b;
    }

    static boolean wellFormed(String address) {
        int at = address.indexOf('@');
        return at > 0 && at == address.lastIndexOf('@') && address.indexOf('.', at) > at + 1
                && !address.endsWith(".") && address.indexOf(' ') < 0;
    }

    /** Sets the account's status as the stand-in can check it, and keeps it when the status is OK. */
    synchronized void verifyAndAdd(User u, Account a) {
        User owner = server.getUser(a.address);
        if (!wellFormed(a.address)) {
            a.status = CANNOT_DETECT;
        } else if (owner != null && !owner.guest && !owner.password.equals(a.password)) {
            a.status = WRONG_LOGIN;
        } else {
            a.status = OK;
        }
        if (a.status == OK) {
            Box b = box(u);
            removeAccount(b, a.address);
            b.accounts.addElement(a);
            save(u, b);
        }
        server.log("email account " + a.address + " for " + u.name + ": status " + a.status);
    }

    private static void removeAccount(Box b, String address) {
        for (int i = b.accounts.size() - 1; i >= 0; i--) {
            if (((Account) b.accounts.elementAt(i)).address.equalsIgnoreCase(address)) {
                b.accounts.removeElementAt(i);
            }
        }
    }

    synchronized void deleteAccount(User u, String address) {
        Box b = box(u);
        removeAccount(b, address);
        save(u, b);
    }

    /** The user owning an address: the user of that name, else the first user who added it as an account. */
    public synchronized User owner(String address) {
        User u = server.getUser(address);
        if (u != null) {
            return u;
        }
        Vector users = server.getUsers();
        for (int i = 0; i < users.size(); i++) {
            User c = (User) users.elementAt(i);
            Vector v = box(c).accounts;
            for (int j = 0; j < v.size(); j++) {
                if (((Account) v.elementAt(j)).address.equalsIgnoreCase(address)) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Delivers a mail to the owners of its To, Cc and Bcc addresses; pushes it to those online. Returns DELIVERED,
     * or FAILED when some address has no owner. Recipients that got this sender's mail id before are skipped.
     * Tests use it to play a sender.
     */
    public int deliver(String sender, String id, String fromAddress, String fromName, Vector to, Vector cc,
            Vector bcc, String subject, int date, String text, Vector attachments) {
        Vector all = new Vector();
        addAll(all, to);
        addAll(all, cc);
        addAll(all, bcc);
        int result = all.isEmpty() ? FAILED : DELIVERED;
        for (int i = 0; i < all.size(); i++) {
            String address = ((String[]) all.elementAt(i))[0];
            User owner = owner(address);
            if (owner == null) {
                server.log("email from " + sender + ": nobody owns " + address);
                result = FAILED;
                continue;
            }
            Mail m;
            Packet push = null;
            synchronized (this) {
                Box b = box(owner);
                String key = sender + " " + id + " " + address.toLowerCase();
                if (b.delivered.contains(key)) {
                    continue;
                }
                b.delivered.addElement(key);
                m = new Mail();
                m.account = address;
                m.id = "m" + System.currentTimeMillis() + "." + (++counter);
                m.subject = subject == null ? "" : subject;
                m.fromAddress = fromAddress;
                m.fromName = fromName == null ? "" : fromName;
                m.date = date == 0 ? (int) (System.currentTimeMillis() / 1000) : date;
                m.to = to == null ? new Vector() : to;
                m.cc = cc == null ? new Vector() : cc;
                m.text = text == null ? "" : text;
                m.attachments = attachments == null ? new Vector() : attachments;
                b.inbox.addElement(m);
                if (server.isOnline(owner.name)) {
                    m.pushed = true;
                    push = newMail(m, b.maxSize);
                }
                save(owner, b);
            }
            server.log("email from " + sender + " to " + address + " (" + owner.name + ")"
                    + (push != null ? ", pushed" : ", waiting"));
            if (push != null) {
                server.deliver(owner.name, push);
            }
        }
        return result;
    }

    private static void addAll(Vector all, Vector v) {
        if (v == null) {
            return;
        }
        for (int i = 0; i < v.size(); i++) {
            String[] c = (String[]) v.elementAt(i);
            if (c[0].length() > 0) {
                all.addElement(c);
            }
        }
    }

    /** Mails not yet sent to the user's phone. */
    synchronized int waiting(User u) {
        Vector v = box(u).inbox;
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (!((Mail) v.elementAt(i)).pushed) {
                n++;
            }
        }
        return n;
    }

    /** Marks up to count waiting mails (0 = all) as sent and returns them, oldest first. */
    private synchronized Vector take(User u, int count, int maxSize) {
        Box b = box(u);
        if (maxSize > 0) {
            b.maxSize = maxSize;
        }
        Vector r = new Vector();
        for (int i = 0; i < b.inbox.size() && (count <= 0 || r.size() < count); i++) {
            Mail m = (Mail) b.inbox.elementAt(i);
            if (!m.pushed) {
                m.pushed = true;
                r.addElement(m);
            }
        }
        save(u, b);
        return r;
    }

    /** The mail of that id in the user's inbox (account null: any account). */
    private synchronized Mail find(User u, String account, String id) {
        Vector v = box(u).inbox;
        for (int i = 0; i < v.size(); i++) {
            Mail m = (Mail) v.elementAt(i);
            if (m.id.equals(id) && (account == null || m.account.equalsIgnoreCase(account))) {
                return m;
            }
        }
        return null;
    }

    private synchronized void delete(User u, String account, String id) {
        Mail m = find(u, account, id);
        if (m != null) {
            Box b = box(u);
            b.inbox.removeElement(m);
            save(u, b);
        }
    }

    // ---------------------------------------------------------------- test and tool access

    /** A copy of the user's inbox (oldest first). */
    public synchronized Vector inbox(String user) {
        User u = server.getUser(user);
        return u == null ? new Vector() : new Vector(box(u).inbox);
    }

    /** A copy of the user's accounts. */
    public synchronized Vector accounts(String user) {
        User u = server.getUser(user);
        return u == null ? new Vector() : new Vector(box(u).accounts);
    }

    /** Adds an account for a user as kind 6 does; returns its status. */
    public int addAccount(String user, String address, String password) {
        Account a = new Account();
        a.address = address;
        a.password = password == null ? "" : password;
        verifyAndAdd(server.getUser(user), a);
        return a.status;
    }

    /** Plays a sender: delivers a plain mail from fromAddress (a user's own address) to one address. */
    public int sendMail(String fromAddress, String to, String subject, String text) {
        Vector v = new Vector();
        v.addElement(new String[]{to, ""});
        return deliver(fromAddress, "t" + System.nanoTime(), fromAddress, "", v, null, null, subject, 0, text, null);
    }

    // ---------------------------------------------------------------- persistence

    private File file(User u) {
        if (server.getDataDir() == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        byte[] b = Wire.utf8(u.name);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return new File(new File(server.getDataDir(), "email"), sb + ".bin");
    }

    private Box load(User u) {
        File f = file(u);
        if (f != null && f.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
                try {
                    return (Box) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                server.log("email: load " + f + ": " + e);
            }
        }
        return new Box();
    }

    private void save(User u, Box b) {
        File f = file(u);
        if (f == null) {
            return;
        }
        f.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
            try {
                out.writeObject(b);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            server.log("email: save " + f + ": " + e);
        }
    }
}
