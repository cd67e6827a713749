// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.util.Hashtable;

/** One logged-in client connection: a socket (pushes at once) or an HTTP cookie (queued for the next poll). */
public abstract class Session {
    protected final Server server;
    protected final User user;
    protected volatile boolean open = true;

    /** Per-session state kept by the services. */
    public final Hashtable attributes = new Hashtable();

    protected Session(Server server, User user) {
        this.server = server;
        this.user = user;
    }

    public final Server server() {
        return server;
    }

    public final User user() {
        return user;
    }

    public final boolean isOpen() {
        return open;
    }

    /** Sends a packet to this client (or, when the session is gone, to the user's next session). */
    public final void send(Packet p) {
        server.log("-> " + user.name + " " + p);
        if (!open || !deliver(p.toBytes())) {
            server.deliver(user.name, p);
        }
    }

    /** Replies to a request with the same type and the request's tag. */
    public final void reply(Packet request, byte[] body) {
        send(Packet.service(request.type, request.tag, body));
    }

    /** Transport part: hand the packet bytes to the client; false if the session can no longer carry it. */
    protected abstract boolean deliver(byte[] packet);

    /** Transport part: tell the client it was logged in from another place (control 0/5, code 1) and end. */
    protected abstract void kick();

    /** Transport part: end the session; packets not yet sent go back to the user. */
    protected abstract void close();

    public String toString() {
        return getClass().getSimpleName() + "(" + user.name + ")";
    }
}
