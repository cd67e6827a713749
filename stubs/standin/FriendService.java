// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Service 14, Morange friends (client class TypedRecord; C→S u8 kind, u8 0, fields; S→C u8 kind, gz fields).
 * A friend record (client class Friend) is: i32 user id, str8 Morange ID, u8 n, n × {u8 tag, str16 value}; tags
 * 1 online, 2 flags (bit 0: the viewer has added or approved this friend), 3 has picture, and the profile tags
 * 4 nickname, 5 name, 6 gender (1 female, 2 male), 8 birthday (i32 secs), 9 region code, 10 height, 11 weight,
 * 14 website, 21 self intro, 22 email, 23 mobile.
 * <pre>
 * {2, i32 version}           → {2, i32 version, u16 n, own record, friend records}
 * {4, str8 Morange ID}       → {9, record} to the adder; {9, record, flags 0 = pending} pushed to the other user.
 *                              Unknown ID: {8, i32 0} (drops the client's new entry) and a server message
 * {5, i32 id}                approve a pending request
 * {8, i32 id}                → {8, i32 id}; the friendship ends on both sides ({8, own id} pushed to the other)
 * {12, search}               i32 offset, u16 page size, u8 online only, u8 with picture, u8 gender, str8 region,
 *                            str8 nickname, u8 min age, u8 max age (255 = none) → {12, i32 hits, i32 offset, u16 n, records}
 * {28, i32 id, u16 w, u16 h} → {28, i32 id, blk32 picture}
 * {1, i32 own id, i32 peer id, u8 kind, str16 data} → relayed to the peer as {1, i32 from id, i32 0, u8 kind, str16}
 * {11, own record}           stores the own profile fields;  {29, blk32 picture} stores the own picture → {29, u8 0}
 * {34, {str8 name, str8 email, str8 mobile}*} recommendations, recorded
 * </pre>
 * On each login the user's online friends get {6, id, ID, online 1}. Data: dataDir/friends.properties and
 * pictures in dataDir/pictures/&lt;Morange ID&gt;.png (also read from there when put by hand).
 */
public final class FriendService implements Service {
    public static final int TYPE = 14;

    private final Server server;
    /** "user|friend|other" = "1" added/approved, "0" pending request; "user|profile|tag" = hex bytes; "user|version" */
    private final Properties db = new Properties();
    private final Vector recommendations = new Vector();

    private final Vector chatLog = new Vector();

    public FriendService(Server server) {
        this.server = server;
        server.loadData("friends.properties", db);
    }

    // ---------------------------------------------------------------- data, also used by tests as the other user

    /** The numeric user id of a Morange ID (stable, from the name). */
    public static int idOf(String name) {
        int id = name.toLowerCase().hashCode() & 0x7fffffff;
        return id == 0 ? 1 : id;
    }

    /** user adds other: other gets a pending request unless it already lists user. False if other is unknown. */
    public boolean addFriend(String user, String other) {
        User o = server.getUser(other);
        if (o == null || o.guest || o.name.equals(user)) {
            return false;
        }
        synchronized (this) {
            db.setProperty(user + "|friend|" + o.name, "1");
            if (db.getProperty(o.name + "|friend|" + user) == null) {
                db.setProperty(o.name + "|friend|" + user, "0");
            }
            changed(user);
            changed(o.name);
        }
        server.deliver(user, record(9, user, o.name));
        server.deliver(o.name, record(9, o.name, user));
        return true;
    }

    /** user approves the request of other. */
    public void approve(String user, String other) {
        synchronized (this) {
            if (db.getProperty(user + "|friend|" + other) != null) {
                db.setProperty(user + "|friend|" + other, "1");
                changed(user);
            }
        }
    }

    /** Ends the friendship of user and other on both sides. */
    public void deleteFriend(String user, String other) {
        synchronized (this) {
            db.remove(user + "|friend|" + other);
            db.remove(other + "|friend|" + user);
            changed(user);
            changed(other);
        }
        server.deliver(other, Packet.service(TYPE, null, new Wire.Writer().u8(8).gz0().i32(idOf(user)).toByteArray()));
    }

    /** The friends of user: Morange ID → Boolean approved (false = a request waiting for user's approval). */
    public synchronized java.util.Hashtable friends(String user) {
        java.util.Hashtable h = new java.util.Hashtable();
        String prefix = user + "|friend|";
        for (Enumeration e = db.propertyNames(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            if (k.startsWith(prefix)) {
                h.put(k.substring(prefix.length()), Boolean.valueOf("1".equals(db.getProperty(k))));
            }
        }
        return h;
    }

    /** Sets one profile field (tags as in the class comment; byte tags 6, 10, 11 take "1".."255", 8 unix seconds). */
    public void setProfile(String user, int tag, String value) {
        byte[] b;
        if (tag == 6 || tag == 10 || tag == 11) {
            b = new byte[]{(byte) Integer.parseInt(value)};
        } else if (tag == 8) {
            b = new Wire.Writer().i32(Integer.parseInt(value)).toByteArray();
        } else {
            b = Wire.utf8(value);
        }
        setField(user, tag, b);
    }

    private synchronized void setField(String user, int tag, byte[] b) {
        db.setProperty(user + "|profile|" + tag, hex(b));
        changed(user);
    }

    private synchronized byte[] field(String user, int tag) {
        String v = db.getProperty(user + "|profile|" + tag);
        return v == null ? null : unhex(v);
    }

    public synchronized void setPicture(String user, byte[] png) {
        File f = pictureFile(user);
        if (f == null) {
            db.setProperty(user + "|picture", hex(png));
        } else {
            f.getParentFile().mkdirs();
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    out.write(png);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                server.log("picture " + user + ": " + e);
            }
        }
        changed(user);
    }

    public synchronized byte[] getPicture(String user) {
        File f = pictureFile(user);
        if (f != null && f.isFile()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    Wire.Writer w = new Wire.Writer();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        w.bytes(java.util.Arrays.copyOf(buf, n));
                    }
                    return w.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                server.log("picture " + user + ": " + e);
            }
        }
        String v = db.getProperty(user + "|picture");
        return v == null ? null : unhex(v);
    }

    /** Recommendations sent with 14:34, oldest first: "user: name, email, mobile". */
    /** Relays friend chat, a text (type 0) or picture (type 2), from one user to another (queued while offline). */
    public boolean chat(String from, String to, int type, byte[] data) {
        synchronized (chatLog) {
            chatLog.addElement(from + " -> " + to + ": " + (type == 0 ? Wire.text(data) : "picture " + data.length + " B"));
        }
        return server.deliver(to, Packet.service(TYPE, null, new Wire.Writer().u8(1).gz0().i32(idOf(from)).i32(0)
                .u8(type).str16(data).toByteArray()));
    }

    /** Every relayed friend message, "from -> to: text", oldest first. */
    public Vector getChatLog() {
        synchronized (chatLog) {
            return new Vector(chatLog);
        }
    }

    public Vector getRecommendations() {
        return new Vector(recommendations);
    }

    // ---------------------------------------------------------------- wire

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        r.u8();
        String me = session.user().name;
        switch (kind) {
            case 2: {
                r.i32();
                Vector names = new Vector(friends(me).keySet());
                Wire.Writer w = new Wire.Writer().u8(2).gz0().i32(version(me)).u16(names.size() + 1);
                writeRecord(w, me, me);
                for (int i = 0; i < names.size(); i++) {
                    writeRecord(w, me, (String) names.elementAt(i));
                }
                session.reply(p, w.toByteArray());
                break;
            }
            case 4: {
                String other = r.str8();
                if (!addFriend(me, other)) {
                    session.reply(p, new Wire.Writer().u8(8).gz0().i32(0).toByteArray());
                    server.pushServerMessage(me, "Add friend", "No Morange user " + other + ".");
                }
                break;
            }
            case 5: {
                String other = nameOf(r.i32());
                if (other != null) {
                    approve(me, other);
                }
                break;
            }
            case 8: {
                int id = r.i32();
                String other = nameOf(id);
                if (other != null) {
                    deleteFriend(me, other);
                }
                session.reply(p, new Wire.Writer().u8(8).gz0().i32(id).toByteArray());
                break;
            }
            case 12:
                search(session, p, r);
                break;
            case 28: {
                int id = r.i32();
                String other = nameOf(id);
                byte[] pic = other == null ? null : getPicture(other);
                session.reply(p, new Wire.Writer().u8(28).gz0().i32(id).blk32(pic).toByteArray());
                break;
            }
            case 1: {
                r.i32();
                String peer = nameOf(r.i32());
                int type = r.u8();
                byte[] data = r.str16Bytes();
                if (peer != null) {
                    chat(me, peer, type, data);
                }
                break;
            }
            case 11: {
                r.i32();
                r.str8();
                int n = r.u8();
                for (int i = 0; i < n; i++) {
                    int tag = r.u8();
                    setField(me, tag, r.str16Bytes());
                }
                break;
            }
            case 29:
                setPicture(me, r.blk32());
                session.reply(p, new Wire.Writer().u8(29).gz0().u8(0).toByteArray());
                break;
            case 34:
                while (r.available() > 0) {
                    recommendations.addElement(me + ": " + r.str8() + ", " + r.str8() + ", " + r.str8());
                }
                break;
            default:
                server.log("14: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
        String me = session.user().name;
        Vector names = new Vector(friends(me).keySet());
        for (int i = 0; i < names.size(); i++) {
            String other = (String) names.elementAt(i);
            if (server.isOnline(other) && friends(other).get(me) != null) {
                Wire.Writer w = new Wire.Writer().u8(6).gz0().i32(idOf(me)).str8(me).u8(1).u8(1).str16(new byte[]{1});
                server.deliver(other, Packet.service(TYPE, null, w.toByteArray()));
            }
        }
    }

    private void search(Session session, Packet p, Wire.Reader r) {
        String me = session.user().name;
        int offset = r.i32();
        int size = r.u16();
        boolean online = r.u8() != 0;
        boolean picture = r.u8() != 0;
        int gender = r.u8();
        String region = r.str8();
        String nick = r.str8().toLowerCase();
        int minAge = r.u8();
        int maxAge = r.u8();
        Vector all = server.getUsers();
        Vector hits = new Vector();
        for (int i = 0; i < all.size(); i++) {
            User u = (User) all.elementAt(i);
            if (u.guest || u.name.equals(me) || (online && !server.isOnline(u.name))
                    || (picture && getPicture(u.name) == null)) {
                continue;
            }
            byte[] g = field(u.name, 6);
            byte[] reg = field(u.name, 9);
            byte[] birth = field(u.name, 8);
            if ((gender != 0 && (g == null || g[0] != gender))
                    || (region.length() > 0 && (reg == null || !region.equals(Wire.text(reg))))
                    || (nick.length() > 0 && displayName(u.name).toLowerCase().indexOf(nick) < 0)) {
                continue;
            }
            if (birth != null) {
                int age = (int) ((System.currentTimeMillis() / 1000L - new Wire.Reader(birth).i32()) / 31556952L);
                if ((minAge != 255 && age < minAge) || (maxAge != 255 && age > maxAge)) {
                    continue;
                }
            }
            int k = 0;
            while (k < hits.size() && ((String) hits.elementAt(k)).compareTo(u.name) < 0) {
                k++;
            }
            hits.insertElementAt(u.name, k);
        }
        int end = Math.min(hits.size(), offset + size);
        Wire.Writer w = new Wire.Writer().u8(12).gz0().i32(hits.size()).i32(offset).u16(Math.max(0, end - offset));
        for (int i = offset; i < end; i++) {
            writeRecord(w, me, (String) hits.elementAt(i));
        }
        session.reply(p, w.toByteArray());
    }

    private String displayName(String user) {
        byte[] b = field(user, 4);
        if (b == null || b.length == 0) {
            b = field(user, 5);
        }
        return b == null || b.length == 0 ? user : Wire.text(b);
    }

    private Packet record(int kind, String viewer, String user) {
        Wire.Writer w = new Wire.Writer().u8(kind).gz0();
        writeRecord(w, viewer, user);
        return Packet.service(TYPE, null, w.toByteArray());
    }

    /** The record of user as viewer sees it: presence, viewer's approval flag, picture flag and profile. */
    private void writeRecord(Wire.Writer w, String viewer, String user) {
        Vector tags = new Vector();
        Vector values = new Vector();
        tags.addElement(new Integer(1));
        values.addElement(new byte[]{(byte) (server.isOnline(user) ? 1 : 0)});
        Boolean approved = (Boolean) friends(viewer).get(user);
        tags.addElement(new Integer(2));
        values.addElement(new byte[]{(byte) (viewer.equals(user) || (approved != null && approved.booleanValue()) ? 1 : 0)});
        tags.addElement(new Integer(3));
        values.addElement(new byte[]{(byte) (getPicture(user) == null ? 0 : 1)});
        int[] profile = {4, 5, 6, 8, 9, 10, 11, 14, 21, 22, 23};
        for (int i = 0; i < profile.length; i++) {
            byte[] b = field(user, profile[i]);
            if (b == null && profile[i] == 23) {
                User u = server.getUser(user);
                b = u == null || u.getMobile().length() == 0 ? null : Wire.utf8(u.getMobile());
            }
            if (b != null) {
                tags.addElement(new Integer(profile[i]));
                values.addElement(b);
            }
        }
        w.i32(idOf(user)).str8(user).u8(tags.size());
        for (int i = 0; i < tags.size(); i++) {
            w.u8(((Integer) tags.elementAt(i)).intValue()).str16((byte[]) values.elementAt(i));
        }
    }

    private String nameOf(int id) {
        Vector all = server.getUsers();
        for (int i = 0; i < all.size(); i++) {
            User u = (User) all.elementAt(i);
            if (idOf(u.name) == id) {
                return u.name;
            }
        }
        return null;
    }

    private synchronized int version(String user) {
        return Integer.parseInt(db.getProperty(user + "|version", "1"));
    }

    /** Counts a change of user's list and saves. Called with the lock held. */
    private void changed(String user) {
        db.setProperty(user + "|version", String.valueOf(version(user) + 1));
        server.storeData("friends.properties", db);
    }

    private File pictureFile(String user) {
        return server.getDataDir() == null ? null : new File(new File(server.getDataDir(), "pictures"), user + ".png");
    }

    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
