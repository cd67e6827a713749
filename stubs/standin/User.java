// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.util.Hashtable;
import java.util.Vector;

/** A MORANGE account. Guarded by the Server's lock. */
public final class User {
    /** Login reply userStatus values. */
    public static final int STANDARD = 1;
    public static final int VIP = 100;

    public final String name;
    String password;
    public final boolean guest;
    int status = STANDARD;
    int flags;
    int balance;
    int vipUntil;
    int dueDate;
    String mobile = "";

    /** The online session, or null. */
    Session session;

    /** Packets (without frame) waiting for the next login. */
    final Vector offline = new Vector();

    /** Per-user state kept by the services (key: a name chosen by the service). */
    public final Hashtable data = new Hashtable();

    User(String name, String password, boolean guest) {
        this.name = name;
        this.password = password == null ? "" : password;
        this.guest = guest;
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized int getBalance() {
        return balance;
    }

    public synchronized boolean isPaid() {
        return status == VIP;
    }

    public String getMobile() {
        return mobile;
    }

    public synchronized Session getSession() {
        return session;
    }

    public String toString() {
        return name;
    }
}
