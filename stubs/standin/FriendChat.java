// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;
import java.util.Vector;

/**
 * Chat between Morange friends: service 14 kind 1 (client TypedRecord, protocol.md §4.4).
 * C→S: u8 1 | u8 0 | i32 own id | i32 peer id | u8 kind (0 UTF-8 text, 2 picture) | str16 data.
 * S→C to the peer: u8 1 | gz[i32 from id | i32 0 | u8 kind | str16 data].
 * A user's id (Friend int 0 on the client) is {@link #idOf(String)} of the user name. ChatService puts this relay
 * in front of whatever serves service 14 (the friends service), which gets every other kind.
 */
public final class FriendChat implements Service {
    static final int TYPE = 14;

    private final Server server;
    private Service next;
    private final Vector log = new Vector();

    FriendChat(Server server) {
        this.server = server;
    }

    /** Takes service 14 kind 1; the service registered for 14 before keeps the other kinds. */
    synchronized void install() {
        Service s = server.getService(TYPE);
        if (s != this) {
            next = s;
            server.register(TYPE, this);
        }
    }

    /** The numeric id of a stand-in user as friends see it. */
    public static int idOf(String name) {
        return name.trim().toLowerCase().hashCode() & 0x7fffffff;
    }

    public void handle(Session session, Packet p) throws IOException {
        if (p.kind() != 1) {
            Service s;
            synchronized (this) {
                s = next;
            }
            if (s != null) {
                s.handle(session, p);
            } else {
                server.log("14: no friends service for kind " + p.kind());
            }
            return;
        }
        Wire.Reader r = p.reader();
        r.u8();
        r.u8();
        r.i32();
        int peer = r.i32();
        int kind = r.u8();
        byte[] data = r.str16Bytes();
        Vector users = server.getUsers();
        for (int i = 0; i < users.size(); i++) {
            String name = ((User) users.elementAt(i)).name;
            if (idOf(name) == peer) {
                send(session.user().name, name, kind, data);
                return;
            }
        }
        server.log("14/1: no user with id " + peer);
    }

    public void loggedIn(Session session) {
    }

    /** Relays a text (kind 0) or picture (kind 2) from one user to another (queued while the other is offline). */
    public boolean send(String from, String to, int kind, byte[] data) {
        synchronized (this) {
            log.addElement(from + " -> " + to + ": " + (kind == 0 ? Wire.text(data) : "picture " + data.length + " B"));
        }
        return server.deliver(to, Packet.service(TYPE, null, new Wire.Writer().u8(1).gz0().i32(idOf(from)).i32(0)
                .u8(kind).str16(data).toByteArray()));
    }

    /** Every relayed friend message, "from -> to: text", oldest first. */
    public synchronized Vector getLog() {
        return new Vector(log);
    }
}
