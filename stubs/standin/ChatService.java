// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Service 5, the IM chat gateway (client class ChatMessage). The IM networks cannot be had, so
 * this stand-in plays them: an IM account (service id + login id) exists once its first stand-in user adds it with a
 * password, and is then verified against that password; its roster belongs to the IM account. An IM account is
 * online while a session logged in to it; a buddy is online when it is an IM account online now. Messages are
 * relayed between online IM accounts; a second login to an IM account disconnects the first (5/{10}). After a wrong
 * password the user's next login to that IM account asks for a verification code (status 6, kinds 14/15).
 * <pre>
 * Acct / Buddy: u8 service | str8 id | u8 n | n x {u8 field, str8 value}   (field 1 password, 3 presence)
 * C→S  6 list; 9 add (Acct with field 1); 4 login; 5 logout; 11 delete; 3 roster with offline buddies;
 *      12 / 13 add / remove buddy (Acct, str8 buddy id); 1 message (Acct, Buddy, blk32 text);
 *      14 captcha image (Acct, u8 refresh); 15 captcha code (Acct, str8 code)
 * S→C  6 Acct*; 9 Acct, u8 status; 4 Acct, u8 status; 2 / 3 / 7 Acct, Buddy*; 1 Buddy (from), Acct (to), blk32;
 *      10 Acct, u8 code; 14 Acct, blk32 PNG
 * </pre>
 * Friend chat (service 14 kind 1) is relayed by {@link FriendService}.
 */
public final class ChatService implements Service {
    static final int TYPE = 5;

    /** Login reply status (ChatAccount.loginErrors): 0 online, 1 no password, 6 needs a code. */
    public static final int OK = 0, NO_PASSWORD = 1, NEED_CODE = 6;
    /** Add reply status (ChatAccount.registrationMessages): 0 ok, 1 wrong user/password, 2 failed. */
    public static final int ADDED = 0, ADD_WRONG = 1, ADD_FAILED = 2;

    /** An account of the played IM network. */
    static final class ImAccount {
        final int service;
        final String id;
        final String password;
        final String owner;
        /** keys of the buddies */
        final Vector roster = new Vector();

        ImAccount(int service, String id, String password, String owner) {
            this.service = service;
            this.id = id;
            this.password = password;
            this.owner = owner;
        }
    }

    /** Who is logged in to an IM account: a stand-in user, through a session (null when played by a test). */
    static final class Login {
        final String user;
        final Session session;

        Login(String user, Session session) {
            this.user = user;
            this.session = session;
        }

        boolean isOpen() {
            return session == null || session.isOpen();
        }
    }

    private final Server server;
    private final Random random = new Random();
    /** key → ImAccount */
    private final Hashtable accounts = new Hashtable();
    /** user → Vector of keys: the IM accounts the user added */
    private final Hashtable lists = new Hashtable();
    /** user + "\n" + key → the password the user gave */
    private final Hashtable passwords = new Hashtable();
    /** key → Login */
    private final Hashtable online = new Hashtable();
    /** user + "\n" + key → the verification code asked for ("" until an image was sent) */
    private final Hashtable codes = new Hashtable();
    /** "from -> to: text" of every relayed message, oldest first */
    private final Vector log = new Vector();

    public ChatService(Server server) {
        this.server = server;
    }

    static String key(int service, String id) {
        return service + ":" + (id == null ? "" : id.trim().toLowerCase());
    }

    // ---------------------------------------------------------------- wire

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        String user = session.user().name;
        if (kind == 6) {
            Wire.Writer w = new Wire.Writer().u8(6);
            Vector keys = list(user);
            for (int i = 0; i < keys.size(); i++) {
                acct(w, (ImAccount) accounts.get(keys.elementAt(i)));
            }
            session.reply(p, w.toByteArray());
            return;
        }
        int service = r.u8();
        String id = r.str8();
        String password = null;
        int n = r.u8();
        for (int i = 0; i < n; i++) {
            int field = r.u8();
            String value = r.str8();
            if (field == 1) {
                password = value;
            }
        }
        switch (kind) {
            case 9:
                session.reply(p, head(9, service, id).u8(addAccount(user, service, id, password)).toByteArray());
                break;
            case 4:
                login(user, session, service, id, p);
                break;
            case 5:
                logout(user, service, id);
                break;
            case 11:
                deleteAccount(user, service, id);
                break;
            case 3:
                session.reply(p, roster(3, key(service, id), true));
                break;
            case 12:
                addBuddy(user, service, id, r.str8());
                break;
            case 13:
                removeBuddy(user, service, id, r.str8());
                break;
            case 1: {
                int toService = r.u8();
                String to = r.str8();
                int m = r.u8();
                for (int i = 0; i < m; i++) {
                    r.u8();
                    r.str8();
                }
                send(user, service, id, to, Wire.text(r.blk32()));
                break;
            }
            case 14: {
                byte[] png = captcha(user, service, id, r.u8() != 0);
                if (png != null) {
                    session.reply(p, head(14, service, id).blk32(png).toByteArray());
                }
                break;
            }
            case 15:
                if (checkCode(user, service, id, r.str8())) {
                    login(user, session, service, id, null);
                } else {
                    session.send(Packet.service(TYPE, null, head(4, service, id).u8(NEED_CODE).toByteArray()));
                }
                break;
            default:
                server.log("5: unknown kind " + kind);
        }
    }

    public void loggedIn(Session session) {
        // a new session of the user: the IM logins of its earlier sessions are over
        Vector gone = new Vector();
        synchronized (this) {
            Enumeration e = online.keys();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                Login l = (Login) online.get(k);
                if (l.user.equals(session.user().name) && l.session != null && l.session != session) {
                    gone.addElement(k);
                }
            }
            for (int i = 0; i < gone.size(); i++) {
                online.remove(gone.elementAt(i));
            }
        }
        for (int i = 0; i < gone.size(); i++) {
            announce((String) gone.elementAt(i));
        }
    }

    private static Wire.Writer acct(Wire.Writer w, ImAccount a) {
        return w.u8(a.service).str8(a.id).u8(0);
    }

    private static Wire.Writer head(int kind, int service, String id) {
        return new Wire.Writer().u8(kind).u8(service).str8(id).u8(0);
    }

    private Wire.Writer buddy(Wire.Writer w, String buddyKey) {
        int colon = buddyKey.indexOf(':');
        ImAccount b = (ImAccount) accounts.get(buddyKey);
        String id = b != null ? b.id : buddyKey.substring(colon + 1);
        return w.u8(Integer.parseInt(buddyKey.substring(0, colon))).str8(id).u8(1)
                .u8(3).str8(new byte[]{(byte) (isOnline(buddyKey) ? 1 : 0)});
    }

    /** Acct, Buddy*: all buddies, or only those online. */
    private synchronized byte[] roster(int kind, String key, boolean withOffline) {
        ImAccount a = (ImAccount) accounts.get(key);
        if (a == null) {
            return new byte[]{(byte) kind};
        }
        Wire.Writer w = acct(new Wire.Writer().u8(kind), a);
        for (int i = 0; i < a.roster.size(); i++) {
            String b = (String) a.roster.elementAt(i);
            if (withOffline || isOnline(b)) {
                buddy(w, b);
            }
        }
        return w.toByteArray();
    }

    /** Tells every online IM account that has this one as a buddy its presence now (7: Acct, Buddy). */
    private void announce(String key) {
        Vector to = new Vector();
        synchronized (this) {
            Enumeration e = online.keys();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                ImAccount a = (ImAccount) accounts.get(k);
                if (a != null && a.roster.contains(key) && isOnline(k)) {
                    to.addElement(new Object[]{online.get(k), buddy(acct(new Wire.Writer().u8(7), a), key).toByteArray()});
                }
            }
        }
        for (int i = 0; i < to.size(); i++) {
            Object[] o = (Object[]) to.elementAt(i);
            push((Login) o[0], (byte[]) o[1]);
        }
    }

    private void push(Login l, byte[] body) {
        if (l.session != null) {
            l.session.send(Packet.service(TYPE, null, body));
        }
    }

    // ---------------------------------------------------------------- the IM network, also for tests playing a user

    private synchronized Vector list(String user) {
        Vector v = (Vector) lists.get(user);
        if (v == null) {
            v = new Vector();
            lists.put(user, v);
        }
        return v;
    }

    public synchronized boolean isOnline(String key) {
        Login l = (Login) online.get(key);
        return l != null && l.isOpen();
    }

    /** Adds an IM account to the user's list: 0 added, 1 wrong user/password, 2 failed. */
    public synchronized int addAccount(String user, int service, String id, String password) {
        if (service <= 0 || id == null || id.trim().length() == 0 || password == null || password.length() == 0) {
            return ADD_FAILED;
        }
        String k = key(service, id);
        ImAccount a = (ImAccount) accounts.get(k);
        if (a == null) {
            a = new ImAccount(service, id.trim(), password, user);
            accounts.put(k, a);
        } else if (!a.password.equals(password)) {
            codes.put(user + "\n" + k, "");
            return ADD_WRONG;
        }
        if (!list(user).contains(k)) {
            list(user).addElement(k);
        }
        passwords.put(user + "\n" + k, password);
        return ADDED;
    }

    public synchronized void deleteAccount(String user, int service, String id) {
        String k = key(service, id);
        logout(user, service, id);
        list(user).removeElement(k);
        passwords.remove(user + "\n" + k);
    }

    /** Logs a test-played user in to an IM account: the status of the login reply. */
    public int login(String user, int service, String id) {
        return login(user, null, service, id, null);
    }

    private int login(String user, Session session, int service, String id, Packet request) {
        String k = key(service, id);
        int status;
        Login old = null;
        ImAccount a;
        synchronized (this) {
            a = (ImAccount) accounts.get(k);
            String pw = (String) passwords.get(user + "\n" + k);
            if (a == null || pw == null || !list(user).contains(k)) {
                status = NO_PASSWORD;
            } else if (codes.get(user + "\n" + k) != null) {
                status = NEED_CODE;
            } else {
                status = OK;
                old = (Login) online.get(k);
                online.put(k, new Login(user, session));
            }
        }
        if (old != null && old.isOpen() && old.session != session) {
            server.log("IM " + k + " logged in elsewhere: disconnect " + old.user);
            push(old, head(10, service, a.id).u8(1).toByteArray());
        }
        if (session != null) {
            byte[] body = head(4, service, a == null ? id : a.id).u8(status).toByteArray();
            if (request != null) {
                session.reply(request, body);
            } else {
                session.send(Packet.service(TYPE, null, body));
            }
            if (status == OK) {
                session.send(Packet.service(TYPE, null, roster(2, k, false)));
            }
        }
        if (status == OK) {
            announce(k);
        }
        return status;
    }

    public void logout(String user, int service, String id) {
        String k = key(service, id);
        synchronized (this) {
            Login l = (Login) online.get(k);
            if (l == null || !l.user.equals(user)) {
                return;
            }
            online.remove(k);
        }
        announce(k);
    }

    public void addBuddy(String user, int service, String id, String buddyId) {
        String k = key(service, id);
        String b = key(service, buddyId);
        Login l;
        byte[] update = null;
        synchronized (this) {
            ImAccount a = (ImAccount) accounts.get(k);
            if (a == null || !list(user).contains(k) || b.equals(k) || buddyId.trim().length() == 0) {
                return;
            }
            if (!a.roster.contains(b)) {
                a.roster.addElement(b);
            }
            l = (Login) online.get(k);
            if (isOnline(b)) {
                update = buddy(acct(new Wire.Writer().u8(7), a), b).toByteArray();
            }
        }
        if (update != null && l != null) {
            push(l, update);
        }
    }

    public synchronized void removeBuddy(String user, int service, String id, String buddyId) {
        ImAccount a = (ImAccount) accounts.get(key(service, id));
        if (a != null && list(user).contains(key(service, id))) {
            a.roster.removeElement(key(service, buddyId));
        }
    }

    /** Relays a message from the user's online IM account to an online IM account; false when it can't go. */
    public boolean send(String user, int service, String id, String toId, String text) {
        String from = key(service, id);
        String to = key(service, toId);
        Login target;
        byte[] body;
        synchronized (this) {
            Login sender = (Login) online.get(from);
            target = (Login) online.get(to);
            if (sender == null || !sender.user.equals(user) || !sender.isOpen() || target == null || !target.isOpen()) {
                server.log("IM message " + from + " -> " + to + " not delivered");
                return false;
            }
            log.addElement(from + " -> " + to + ": " + text);
            body = buddy(new Wire.Writer().u8(1), from).toByteArray();
            body = acct(new Wire.Writer().bytes(body), (ImAccount) accounts.get(to)).blk32(Wire.utf8(text)).toByteArray();
        }
        push(target, body);
        return true;
    }

    /** The verification image (PNG); a new code on the first request and on refresh. Null if none is asked. */
    synchronized byte[] captcha(String user, int service, String id, boolean refresh) {
        String k = user + "\n" + key(service, id);
        String code = (String) codes.get(k);
        if (code == null) {
            return null;
        }
        if (code.length() == 0 || refresh) {
            code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(k, code);
        }
        BufferedImage img = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 24);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++) {
            g.drawLine(random.nextInt(64), random.nextInt(24), random.nextInt(64), random.nextInt(24));
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        g.drawString(code, 8, 18);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private synchronized boolean checkCode(String user, int service, String id, String code) {
        String k = user + "\n" + key(service, id);
        String expected = (String) codes.get(k);
        if (expected == null) {
            return true;
        }
        if (expected.length() > 0 && expected.equalsIgnoreCase(code == null ? "" : code.trim())) {
            codes.remove(k);
            return true;
        }
        codes.put(k, "");
        return false;
    }

    // ---------------------------------------------------------------- test hooks

    /** The verification code last drawn for the user's IM account (tests type it as a user reads it), or null. */
    public synchronized String getCode(String user, int service, String id) {
        return (String) codes.get(user + "\n" + key(service, id));
    }

    /** Every relayed IM message, "service:from -> service:to: text", oldest first. */
    public synchronized Vector getMessageLog() {
        return new Vector(log);
    }
}
