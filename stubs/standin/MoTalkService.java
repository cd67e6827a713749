// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Service 24, MoTalk call-back calls (client class NumberPairRecord). Every request is
 * u8 kind | str8 "+own number" | str8 "+destination".
 * <ul>
 * <li>{2} talk-time check → {2, i32 seconds}: the user's balance (the billing stand-in's) at RATE balance units per
 * minute; 0 = no balance, -2 = busy (a call-back of this user is in progress), -1 = a number that is not "+digits".</li>
 * <li>{1} place the call-back → {1, u8 err, i32 estimated seconds, str8 ""}: err 0 placed, 2 busy, 1 failed (no
 * balance or a bad number). A placed call is recorded (see getCalls).</li>
 * <li>{10} S→C refresh: pushed when a call-back ends; the client re-checks the talk time and asks for the balance.</li>
 * </ul>
 * The phone network that rings both numbers is a telephony host and is not rebuilt: a placed call-back stays in
 * progress until a test reports its end (finishCall, which charges the talk time) or the window passes (it ended
 * without connecting, nothing charged).
 */
public final class MoTalkService implements Service {
    static final int TYPE = 24;
    /** Balance units charged per started minute of talk time. */
    public static final int RATE = 10;

    /** A placed call-back. */
    public static final class Call {
        public final String user;
        public final String from;
        public final String to;
        public final long placedAt;
        public final int estimatedSeconds;
        volatile boolean finished;

        Call(String user, String from, String to, long placedAt, int estimatedSeconds) {
            this.user = user;
            this.from = from;
            this.to = to;
            this.placedAt = placedAt;
            this.estimatedSeconds = estimatedSeconds;
        }

        public boolean isFinished() {
            return finished;
        }

        public String toString() {
            return user + ": " + from + " -> " + to + " (" + estimatedSeconds + " s)" + (finished ? " ended" : "");
        }
    }

    private final Vector calls = new Vector();
    private final Timer timer = new Timer("motalk-calls", true);
    private long window = 60000;
    private Server server;

    public void handle(Session session, Packet p) throws IOException {
        server = session.server();
        Wire.Reader r = p.reader();
        int kind = r.u8();
        String from = r.str8();
        String to = r.str8();
        User u = session.user();
        switch (kind) {
            case 2: {
                int seconds = busy(u.name) ? -2 : !valid(from) || !valid(to) ? -1 : talkSeconds(u);
                session.reply(p, new Wire.Writer().u8(2).i32(seconds).toByteArray());
                break;
            }
            case 1: {
                int err;
                int seconds = 0;
                synchronized (calls) {
                    if (busy(u.name)) {
                        err = 2;
                    } else if (!valid(from) || !valid(to) || (seconds = talkSeconds(u)) <= 0) {
                        err = 1;
                    } else {
                        err = 0;
                        final Call c = new Call(u.name, from, to, System.currentTimeMillis(), seconds);
                        calls.addElement(c);
                        timer.schedule(new TimerTask() {
                            public void run() {
                                end(c, 0);
                            }
                        }, window);
                    }
                }
                session.server().log("24: call " + u.name + " " + from + " -> " + to + " err " + err);
                session.reply(p, new Wire.Writer().u8(1).u8(err).i32(seconds).str8("").toByteArray());
                break;
            }
            default:
                session.server().log("24: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
        server = session.server();
    }

    private static boolean valid(String number) {
        if (number.length() < 2 || number.charAt(0) != '+') {
            return false;
        }
        for (int i = 1; i < number.length(); i++) {
            if (number.charAt(i) < '0' || number.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static int talkSeconds(User u) {
        return Math.max(0, u.getBalance()) / RATE * 60;
    }

    private boolean busy(String user) {
        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) {
                Call c = (Call) calls.elementAt(i);
                if (c.user.equals(user) && !c.finished) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Ends a call-back (once): charges the talk time from the balance and pushes the refresh {10}. */
    private void end(Call c, int talkSeconds) {
        synchronized (calls) {
            if (c.finished) {
                return;
            }
            c.finished = true;
        }
        Server s = server;
        User u = s == null ? null : s.getUser(c.user);
        if (u == null) {
            return;
        }
        synchronized (u) {
            u.balance = Math.max(0, u.balance - (talkSeconds + 59) / 60 * RATE);
        }
        s.deliver(u.name, Packet.service(TYPE, null, new Wire.Writer().u8(10).toByteArray()));
    }

    // ---------------------------------------------------------------- for tests

    /** The placed call-backs, oldest first. */
    public Vector getCalls() {
        synchronized (calls) {
            return new Vector(calls);
        }
    }

    /** The telephony host's report that the user's call-back in progress ended after talkSeconds of talk. */
    public void finishCall(String user, int talkSeconds) {
        Vector list = getCalls();
        for (int i = 0; i < list.size(); i++) {
            Call c = (Call) list.elementAt(i);
            if (c.user.equals(user.toLowerCase()) && !c.finished) {
                end(c, talkSeconds);
            }
        }
    }

    /** How long a call-back that nobody reports as ended stays in progress (busy), in ms; default 60 s. */
    public void setWindow(long ms) {
        window = ms;
    }
}
