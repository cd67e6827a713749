// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service 17, PIM sync (client class Envelope): u8 envelope kind (1 contacts, 2 calendar,
 * 3 tasks), i32 time, gz section (u8 0), then a list: u8 op (1 save, 2 delete), records
 * {str8 uid, u8 n, n × {u8 field, str16 value}}.
 * <p>
 * Packet type 17 has one registration; this class dispatches it by handler kind (9 contacts, 10 calendar, 11 tasks)
 * to the Service joined for that kind ({@link #join}). Kinds 10 and 11 are {@link Records} here: each user's
 * appointments and tasks, with field values kept as the client sent them. A save without uid gets a uid and is
 * echoed back in full; op 2 deletes by uid; after each login every stored record is pushed (op 1), and the uids
 * deleted since are pushed as op 2, so another install of the same user gets the records, edits and deletions.
 */
public final class PimSyncService implements Service {
    public static final int TYPE = 17;
    public static final int CALENDAR = 10;
    public static final int TASKS = 11;

    /** Integer handler kind → Service */
    private final Hashtable byKind = new Hashtable();
    private final Vector handlers = new Vector();

    public PimSyncService() {
        join(CALENDAR, new Records(CALENDAR));
        join(TASKS, new Records(TASKS));
    }

    /** Lets a Service handle one kind of 17 (e.g. contacts, 9); it gets the whole packet and each login. */
    public PimSyncService join(int kind, Service s) {
        synchronized (byKind) {
            byKind.put(new Integer(kind), s);
            if (!handlers.contains(s)) {
                handlers.addElement(s);
            }
        }
        return this;
    }

    public Service getHandler(int kind) {
        synchronized (byKind) {
            return (Service) byKind.get(new Integer(kind));
        }
    }

    /** The calendar (10) or task (11) store. */
    public Records store(int kind) {
        return (Records) getHandler(kind);
    }

    /** Envelope kind byte → handler kind, as Envelope.getHandlerType does. */
    public static int handlerKind(int envelopeKind) {
        return envelopeKind >= 1 && envelopeKind <= 3 ? envelopeKind + 8 : 0;
    }

    public void handle(Session session, Packet p) throws IOException {
        Service s = getHandler(handlerKind(p.kind()));
        if (s == null) {
            session.server().log("17: no handler for kind " + p.kind());
            return;
        }
        s.handle(session, p);
    }

    public void loggedIn(Session session) {
        Vector list;
        synchronized (byKind) {
            list = new Vector(handlers);
        }
        for (int i = 0; i < list.size(); i++) {
            ((Service) list.elementAt(i)).loggedIn(session);
        }
    }

    /** A 17 packet S→C: envelope of handler kind, plain gz section, op and records. */
    public static Packet packet(int kind, String tag, int op, Vector records) {
        Wire.Writer w = new Wire.Writer().u8(kind - 8).i32((int) (System.currentTimeMillis() / 1000L)).gz0().u8(op);
        for (int i = 0; i < records.size(); i++) {
            ((Record) records.elementAt(i)).write(w);
        }
        return Packet.service(TYPE, tag, w.toByteArray());
    }

    /** The op (1 save, 2 delete) of a 17 packet body. */
    public static int op(Packet p) {
        Wire.Reader r = p.reader();
        r.bytes(6);
        return r.u8();
    }

    /** The records of a 17 packet body. */
    public static Vector records(Packet p) {
        Wire.Reader r = p.reader();
        r.bytes(7);
        Vector v = new Vector();
        while (r.available() > 0) {
            v.addElement(Record.read(r));
        }
        return v;
    }

    /** One record: uid and the fields in the order received (Integer field → byte[] value). */
    public static final class Record {
        public String uid;
        public final Vector fields = new Vector();
        public final Hashtable values = new Hashtable();

        public Record(String uid) {
            this.uid = uid == null ? "" : uid;
        }

        public static Record read(Wire.Reader r) {
            Record rec = new Record(r.str8());
            int n = r.u8();
            for (int i = 0; i < n; i++) {
                int f = r.u8();
                rec.set(f, r.str16Bytes());
            }
            return rec;
        }

        public void write(Wire.Writer w) {
            w.str8(uid).u8(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                Integer f = (Integer) fields.elementAt(i);
                w.u8(f.intValue()).str16((byte[]) values.get(f));
            }
        }

        public Record set(int field, byte[] value) {
            Integer f = new Integer(field);
            if (!values.containsKey(f)) {
                fields.addElement(f);
            }
            values.put(f, value == null ? new byte[0] : value);
            return this;
        }

        public byte[] get(int field) {
            return (byte[]) values.get(new Integer(field));
        }

        /** A text field (subject, location, notes). */
        public String text(int field) {
            return Wire.text(get(field));
        }
    }

    /** The records of one kind (10 appointments, 11 tasks) of each user. */
    public static final class Records implements Service {
        final int kind;

        Records(int kind) {
            this.kind = kind;
        }

        /** The user's {stored records, deleted uids, int[]{uid counter}}, kept in User.data. */
        private Object[] state(Server server, User u) {
            synchronized (u) {
                String key = "pim." + kind;
                Object[] st = (Object[]) u.data.get(key);
                if (st == null) {
                    st = new Object[]{new Vector(), new Vector(), new int[1]};
                    load(server, u, st);
                    u.data.put(key, st);
                }
                return st;
            }
        }

        public void handle(Session session, Packet p) throws IOException {
            int op = op(p); // the gz flag before it: the client always writes 0 (plain)
            Vector in = records(p);
            Vector echo = new Vector();
            Object[] st = state(session.server(), session.user());
            User u = session.user();
            synchronized (u) {
                Vector stored = (Vector) st[0];
                Vector deleted = (Vector) st[1];
                for (int k = 0; k < in.size(); k++) {
                    Record rec = (Record) in.elementAt(k);
                    if (op == 1) {
                        if (rec.uid.length() == 0) {
                            rec.uid = kind + "-" + (++((int[]) st[2])[0]);
                            echo.addElement(rec);
                        }
                        int i = indexOf(stored, rec.uid);
                        if (i >= 0) {
                            stored.setElementAt(rec, i);
                        } else {
                            stored.addElement(rec);
                        }
                        deleted.removeElement(rec.uid);
                    } else if (op == 2 && rec.uid.length() > 0) {
                        int i = indexOf(stored, rec.uid);
                        if (i >= 0) {
                            stored.removeElementAt(i);
                        }
                        if (!deleted.contains(rec.uid)) {
                            deleted.addElement(rec.uid);
                        }
                    }
                }
                save(session.server(), u, st);
            }
            if (!echo.isEmpty()) {
                session.reply(p, packet(kind, p.tag, 1, echo).body);
            }
        }

        public void loggedIn(Session session) {
            Object[] st = state(session.server(), session.user());
            Vector stored;
            Vector deleted = new Vector();
            synchronized (session.user()) {
                stored = new Vector((Vector) st[0]);
                for (int i = 0; i < ((Vector) st[1]).size(); i++) {
                    deleted.addElement(new Record((String) ((Vector) st[1]).elementAt(i)));
                }
            }
            if (!deleted.isEmpty()) {
                session.send(packet(kind, null, 2, deleted));
            }
            if (!stored.isEmpty()) {
                session.send(packet(kind, null, 1, stored));
            }
        }

        /** The user's stored records (copies of the list), for tests and inspection. */
        public Vector list(Server server, String user) {
            User u = server.getUser(user);
            if (u == null) {
                return new Vector();
            }
            synchronized (u) {
                return new Vector((Vector) state(server, u)[0]);
            }
        }

        private static int indexOf(Vector stored, String uid) {
            for (int i = 0; i < stored.size(); i++) {
                if (((Record) stored.elementAt(i)).uid.equals(uid)) {
                    return i;
                }
            }
            return -1;
        }

        // ------------------------------------------------ persistence: dataDir/pim/<hex user>.<kind>

        private File file(Server server, User u) {
            StringBuffer sb = new StringBuffer();
            byte[] b = Wire.utf8(u.name);
            for (int i = 0; i < b.length; i++) {
                sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
            }
            return new File(new File(server.getDataDir(), "pim"), sb + "." + kind);
        }

        /** File: i32 uid counter, u16 deleted count, str8 uid each, then records to the end. */
        private void save(Server server, User u, Object[] st) {
            if (server.getDataDir() == null) {
                return;
            }
            Vector stored = (Vector) st[0];
            Vector deleted = (Vector) st[1];
            Wire.Writer w = new Wire.Writer().i32(((int[]) st[2])[0]).u16(deleted.size());
            for (int i = 0; i < deleted.size(); i++) {
                w.str8((String) deleted.elementAt(i));
            }
            for (int i = 0; i < stored.size(); i++) {
                ((Record) stored.elementAt(i)).write(w);
            }
            File f = file(server, u);
            f.getParentFile().mkdirs();
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    out.write(w.toByteArray());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                server.log("pim save " + u.name + ": " + e);
            }
        }

        private void load(Server server, User u, Object[] st) {
            if (server.getDataDir() == null || !file(server, u).isFile()) {
                return;
            }
            try {
                byte[] b = Files.readAllBytes(file(server, u).toPath());
                Wire.Reader r = new Wire.Reader(b);
                ((int[]) st[2])[0] = r.i32();
                int nd = r.u16();
                for (int i = 0; i < nd; i++) {
                    ((Vector) st[1]).addElement(r.str8());
                }
                while (r.available() > 0) {
                    ((Vector) st[0]).addElement(Record.read(r));
                }
            } catch (IOException e) {
                server.log("pim load " + u.name + ": " + e);
            }
        }
    }
}
