// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the MORANGE server, as the client implies it: socket port 4018 ("PDA"), HTTP port 8080 ("WAP"
 * tunnel and the web side requests). Users, sessions, offline queues and the services registered by packet type.
 * <pre>
 *   Server s = new Server(dataDirOrNull); s.start(4018, 8080); ... s.stop();
 * </pre>
 * Ports 0 pick free ports (see getSocketPort/getHttpPort). Users live in memory, and in dataDir/users/ when a data
 * directory is given.
 */
public final class Server {
    private final File dataDir;
    /** name → User */
    private final Hashtable users = new Hashtable();
    /** Integer type → Service */
    private final Hashtable services = new Hashtable();
    private final Vector serviceList = new Vector();
    /** id → Object[]{String format, byte[] data}, pictures uploaded with 18/{7} */
    private final Hashtable media = new Hashtable();
    private int mediaCounter;
    private SocketTransport socket;
    private HttpTransport http;
    public volatile boolean verbose;

    private final SystemService system = new SystemService();
    private final BillingService billing = new BillingService();

    public Server(File dataDir) {
        this.dataDir = dataDir;
        register(SystemService.TYPE, system);
        register(BillingService.TYPE, billing);
        register(PimSyncService.TYPE, new PimSyncService().join(9, new ContactBookService(this)));
        register(MoTalkService.TYPE, new MoTalkService());
        register(FriendService.TYPE, new FriendService(this));
        register(RssService.TYPE, new RssService(this));
        register(EmailService.TYPE, new EmailService(this));
        register(ChatService.TYPE, new ChatService(this));
        FilesService.install(this);
        loadUsers();
    }

    public synchronized void start(int socketPort, int httpPort) throws IOException {
        socket = new SocketTransport(this, socketPort);
        try {
            http = new HttpTransport(this, httpPort);
        } catch (IOException e) {
            socket.stop();
            socket = null;
            throw e;
        }
        socket.start();
        http.start();
        log("listening on 127.0.0.1: socket " + getSocketPort() + ", http " + getHttpPort());
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        if (http != null) {
            http.stop();
            http = null;
        }
        Vector sessions = new Vector();
        synchronized (users) {
            Enumeration e = users.elements();
            while (e.hasMoreElements()) {
                Session s = ((User) e.nextElement()).getSession();
                if (s != null) {
                    sessions.addElement(s);
                }
            }
        }
        for (int i = 0; i < sessions.size(); i++) {
            ((Session) sessions.elementAt(i)).close();
        }
    }

    public int getSocketPort() {
        return socket == null ? -1 : socket.getPort();
    }

    public int getHttpPort() {
        return http == null ? -1 : http.getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Base URL of the HTTP port, for URLs handed to the client. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getHttpPort();
    }

    // ---------------------------------------------------------------- services

    /** Registers a service for a packet type (a service may be registered under several types). */
    public void register(int type, Service service) {
        synchronized (services) {
            services.put(new Integer(type), service);
            if (!serviceList.contains(service)) {
                serviceList.addElement(service);
            }
        }
    }

    public Service getService(int type) {
        synchronized (services) {
            return (Service) services.get(new Integer(type));
        }
    }

    void dispatch(Session session, Packet p) {
        log("<- " + session.user.name + " " + p);
        Service s = getService(p.type);
        if (s == null) {
            log("no service for type " + p.type + ", dropped");
            return;
        }
        try {
            s.handle(session, p);
        } catch (Exception e) {
            log("service " + p.type + ": " + e);
            if (verbose) {
                e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- users

    /** Creates an account; null if the name is taken. Names are lower case, as the client logs in. */
    public User createUser(String name, String password) {
        name = name.trim().toLowerCase();
        User u;
        synchronized (users) {
            if (users.get(name) != null) {
                return null;
            }
            u = new User(name, password, name.startsWith("!"));
            users.put(name, u);
        }
        saveUser(u);
        log("user created: " + name);
        return u;
    }

    public User getUser(String name) {
        if (name == null) {
            return null;
        }
        synchronized (users) {
            return (User) users.get(name.trim().toLowerCase());
        }
    }

    /** All users, for services that look across accounts (e.g. friends). */
    public Vector getUsers() {
        synchronized (users) {
            return new Vector(users.values());
        }
    }

    public Session getSession(String name) {
        User u = getUser(name);
        return u == null ? null : u.getSession();
    }

    public boolean isOnline(String name) {
        Session s = getSession(name);
        return s != null && s.isOpen();
    }

    /**
     * Sends a packet to a user: at once on a socket, with the next poll over HTTP, or after the next login when the
     * user is offline. Returns true when the user is online.
     */
    public boolean deliver(String name, Packet p) {
        User u = getUser(name);
        if (u == null) {
            return false;
        }
        byte[] b = p.toBytes();
        synchronized (u) {
            Session s = u.session;
            if (s != null && s.isOpen() && s.deliver(b)) {
                log("-> " + u.name + " " + p);
                return true;
            }
            u.offline.addElement(b);
            log("queued offline for " + u.name + ": " + p);
            return false;
        }
    }

    /** The result of a login request: the reply packet, and the user when the login succeeded. */
    static final class LoginResult {
        final Packet reply;
        final User user;

        LoginResult(Packet reply, User user) {
            this.reply = reply;
            this.user = user;
        }
    }

    /**
     * Checks a login body: 16 B password (MD5 of the password bytes, or the plain password
     * zero-padded), i32 scheme (1 MD5, 2 plain), i32 0, user name zero-padded.
     */
    LoginResult authenticate(byte[] body) {
        Wire.Reader r = new Wire.Reader(body);
        byte[] pw = r.bytes(16);
        int scheme = r.i32();
        r.i32();
        byte[] rest = r.rest();
        int n = 0;
        while (n < rest.length && rest[n] != 0) {
            n++;
        }
        String name = Wire.text(Arrays.copyOf(rest, n)).trim().toLowerCase();
        User u = getUser(name);
        if (u == null && name.startsWith("!") && name.length() > 1) {
            // "Register later": guest accounts are created on first login
            u = createUser(name, "");
            if (u == null) {
                u = getUser(name);
            }
        }
        if (u == null || !(u.guest || passwordMatches(u.password, pw, scheme))) {
            log("login refused: " + name);
            return new LoginResult(loginReply(1, 0, 0, 0, 0, 0), null);
        }
        Packet reply;
        synchronized (u) {
            reply = loginReply(0, u.status, u.flags, u.balance, u.vipUntil, u.dueDate);
        }
        log("login: " + name + (scheme == 2 ? " (plain)" : " (md5)"));
        return new LoginResult(reply, u);
    }

    private static Packet loginReply(int result, int status, int flags, int balance, int vipUntil, int dueDate) {
        return Packet.control(Packet.LOGIN, new Wire.Writer().i32(result).i32(status).i32(flags).i32(balance)
                .i32(vipUntil).i32(dueDate).toByteArray());
    }

    static boolean passwordMatches(String password, byte[] pw, int scheme) {
        if (scheme == 1) {
            return Arrays.equals(md5(Wire.utf8(password)), pw);
        }
        if (scheme == 2) {
            return Arrays.equals(plain16(password), pw);
        }
        return Arrays.equals(md5(Wire.utf8(password)), pw) || Arrays.equals(plain16(password), pw);
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As the client sends it with HashedPassword=0: at most 16 characters, zero-padded to 16 bytes. */
    static byte[] plain16(String password) {
        String s = password.length() > 16 ? password.substring(0, 16) : password;
        return Arrays.copyOf(Wire.utf8(s), 16);
    }

    /** Makes the session the user's online session: kicks an earlier one, sends the offline queue, tells services. */
    void attach(Session s) {
        User u = s.user;
        Session old;
        Vector pending;
        synchronized (u) {
            old = u.session;
            u.session = s;
            pending = new Vector(u.offline);
            u.offline.removeAllElements();
        }
        if (old != null && old != s && old.isOpen()) {
            log("kick earlier session of " + u.name + ": " + old);
            old.kick();
        }
        for (int i = 0; i < pending.size(); i++) {
            byte[] b = (byte[]) pending.elementAt(i);
            if (!s.isOpen() || !s.deliver(b)) {
                synchronized (u) {
                    u.offline.addElement(b);
                }
            }
        }
        Vector list;
        synchronized (services) {
            list = new Vector(serviceList);
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                ((Service) list.elementAt(i)).loggedIn(s);
            } catch (RuntimeException e) {
                log("loggedIn: " + e);
            }
        }
    }

    void detach(Session s) {
        User u = s.user;
        synchronized (u) {
            if (u.session == s) {
                u.session = null;
                log("offline: " + u.name);
            }
        }
    }

    // ---------------------------------------------------------------- web side requests

    /** /register: 0 ok, 1 name taken, 2 failure. */
    int registerWeb(String email, String password, String mobile) {
        if (email == null || email.trim().length() == 0 || email.trim().startsWith("!")
                || password == null || password.length() == 0) {
            return 2;
        }
        User u = createUser(email, password);
        if (u == null) {
            return 1;
        }
        u.mobile = mobile == null ? "" : mobile;
        saveUser(u);
        return 0;
    }

    /** /addcredit: 0 ok, 1 invalid PIN, 2 invalid user name, 3 maintenance. The stand-in takes no vouchers. */
    int addCredit(String userId, String pin) {
        User u = getUser(userId);
        if (u == null || u.guest) {
            billing.record(String.valueOf(userId), "addcredit pin=" + pin + " -> 2");
            return 2;
        }
        billing.record(u.name, "addcredit pin=" + pin + " -> 1");
        return 1;
    }

    /** Keeps an uploaded picture; returns the URL it is served at. */
    String storeMedia(String format, byte[] data) {
        String fmt = format == null || format.length() == 0 ? "jpeg" : format.toLowerCase();
        int slash = fmt.lastIndexOf('/');
        if (slash >= 0) {
            fmt = fmt.substring(slash + 1);
        }
        String id;
        synchronized (media) {
            id = (++mediaCounter) + "." + fmt;
            media.put(id, new Object[]{fmt, data == null ? new byte[0] : data});
        }
        return getBaseUrl() + "/media/" + id;
    }

    Object[] media(String id) {
        synchronized (media) {
            return (Object[]) media.get(id);
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** Makes a user a paid (VIP) account with the given balance. Only tests call this; nothing on the wire can. */
    public void setPaid(String name, int balance) {
        User u = getUser(name);
        if (u == null) {
            throw new IllegalArgumentException("no user " + name);
        }
        synchronized (u) {
            u.status = User.VIP;
            u.balance = balance;
        }
        saveUser(u);
        billing.record(u.name, "setPaid balance=" + balance);
        if (isOnline(u.name)) {
            deliver(u.name, Packet.service(BillingService.TYPE, null,
                    new Wire.Writer().u8(50).i32(balance).toByteArray()));
        }
    }

    /** The price text answered to 19/{1, priceId}. */
    public void setPrice(int priceId, String text) {
        billing.setPrice(priceId, text);
    }

    /** Pushes a server message (18/{5} title, text). Returns true if the user is online, else it waits for login. */
    public boolean pushServerMessage(String user, String title, String text) {
        return deliver(user, system.message(title, text));
    }

    /** Pushes a new-version notice (18/{4} version, url, force). */
    public boolean pushNewVersion(String user, String version, String url, boolean force) {
        return deliver(user, system.newVersion(version, url, force));
    }

    /** The version notice answered to every init request 18/{3}; null version = none. */
    public void setLatestVersion(String version, String url, boolean force) {
        system.setLatestVersion(version, url, force);
    }

    /** Asks the client to send a billing SMS (19/{4} number, text); its answer is recorded in the billing log. */
    public boolean pushBillingSms(String user, String number, String text) {
        return deliver(user, Packet.service(BillingService.TYPE, null,
                new Wire.Writer().u8(4).str8(number).str8(text).toByteArray()));
    }

    /** Billing events (price requests, code requests, vouchers, SMS results), oldest first. */
    public Vector getBillingLog() {
        return billing.getLog();
    }

    // ---------------------------------------------------------------- persistence

    private File userFile(String name) {
        StringBuffer sb = new StringBuffer();
        byte[] b = Wire.utf8(name);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return new File(new File(dataDir, "users"), sb + ".properties");
    }

    private void saveUser(User u) {
        if (dataDir == null) {
            return;
        }
        Properties p = new Properties();
        synchronized (u) {
            p.setProperty("name", u.name);
            p.setProperty("password", u.password);
            p.setProperty("status", String.valueOf(u.status));
            p.setProperty("flags", String.valueOf(u.flags));
            p.setProperty("balance", String.valueOf(u.balance));
            p.setProperty("vipUntil", String.valueOf(u.vipUntil));
            p.setProperty("dueDate", String.valueOf(u.dueDate));
            p.setProperty("mobile", u.mobile);
        }
        File f = userFile(u.name);
        f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                p.store(out, "MORANGE stand-in user");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            log("save " + u.name + ": " + e);
        }
    }

    private void loadUsers() {
        if (dataDir == null) {
            return;
        }
        File[] files = new File(dataDir, "users").listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            Properties p = new Properties();
            try {
                InputStream in = new FileInputStream(files[i]);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
                String name = p.getProperty("name");
                if (name == null) {
                    continue;
                }
                User u = new User(name, p.getProperty("password", ""), name.startsWith("!"));
                u.status = Integer.parseInt(p.getProperty("status", "1"));
                u.flags = Integer.parseInt(p.getProperty("flags", "0"));
                u.balance = Integer.parseInt(p.getProperty("balance", "0"));
                u.vipUntil = Integer.parseInt(p.getProperty("vipUntil", "0"));
                u.dueDate = Integer.parseInt(p.getProperty("dueDate", "0"));
                u.mobile = p.getProperty("mobile", "");
                users.put(name, u);
            } catch (Exception e) {
                log("load " + files[i] + ": " + e);
            }
        }
    }

    /** Reads the data folder's file name into p; nothing without a data folder or file. */
    void loadData(String name, Properties p) {
        File f = dataDir == null ? null : new File(dataDir, name);
        if (f == null || !f.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log(name + ": " + e);
        }
    }

    /** Writes p to the data folder's file name; nothing without a data folder. */
    void storeData(String name, Properties p) {
        if (dataDir == null) {
            return;
        }
        try {
            dataDir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dataDir, name));
            try {
                p.store(out, "MORANGE stand-in");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            log(name + ": " + e);
        }
    }

    void log(String s) {
        if (verbose) {
            System.out.println("[standin] " + s);
        }
    }

    /**
     * Start command: java -cp target/classes standin.Server [--data DIR] [--socket 4018] [--http 8080]
     * [--user name:password]... [--quiet]
     */
    public static void main(String[] args) throws Exception {
        File data = null;
        int socketPort = 4018;
        int httpPort = 8080;
        boolean quiet = false;
        Vector preset = new Vector();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--data".equals(a) && i + 1 < args.length) {
                data = new File(args[++i]);
            } else if ("--socket".equals(a) && i + 1 < args.length) {
                socketPort = Integer.parseInt(args[++i]);
            } else if ("--http".equals(a) && i + 1 < args.length) {
                httpPort = Integer.parseInt(args[++i]);
            } else if ("--user".equals(a) && i + 1 < args.length) {
                preset.addElement(args[++i]);
            } else if ("--quiet".equals(a)) {
                quiet = true;
            } else if (!a.startsWith("--") && data == null) {
                data = new File(a);
            } else {
                System.err.println("usage: standin.Server [--data DIR] [--socket PORT] [--http PORT]"
                        + " [--user name:password]... [--quiet]");
                System.exit(2);
            }
        }
        Server server = new Server(data);
        server.verbose = !quiet;
        for (int i = 0; i < preset.size(); i++) {
            String up = (String) preset.elementAt(i);
            int colon = up.indexOf(':');
            if (colon > 0 && server.getUser(up.substring(0, colon)) == null) {
                server.createUser(up.substring(0, colon), up.substring(colon + 1));
            }
        }
        server.start(socketPort, httpPort);
        System.out.println("MORANGE stand-in server: socket 127.0.0.1:" + server.getSocketPort() + ", http 127.0.0.1:"
                + server.getHttpPort() + (data == null ? "" : ", data " + data) + ". Ctrl-C stops it.");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
