// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Port 8080: the "WAP" tunnel (POST / with the mrgkie cookie) and the side requests
 * (/getSvrAddr, /register, /addcredit and their follow-up URLs), plus /media/ for pictures uploaded with 18/{7}.
 * Every response carries an exact Content-Length and no Host header.
 */
final class HttpTransport implements HttpHandler, Runnable {
    static final String NO_COOKIE = "00000000000000000000000000000000";
    private static final long EXPIRY_MILLIS = 60000;

    private final Server server;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** cookie → HttpSession */
    private final Hashtable sessions = new Hashtable();
    private volatile boolean running = true;

    HttpTransport(Server server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this);
        http.setExecutor(executor);
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void start() {
        http.start();
        Thread reaper = new Thread(this, "standin-http-expiry");
        reaper.setDaemon(true);
        reaper.start();
    }

    void stop() {
        running = false;
        http.stop(0);
        executor.shutdownNow();
    }

    /** Ends sessions that have not polled for a minute (HTTP mode has no logout packet). */
    public void run() {
        while (running) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            Vector dead = new Vector();
            synchronized (sessions) {
                Enumeration e = sessions.elements();
                while (e.hasMoreElements()) {
                    HttpSession s = (HttpSession) e.nextElement();
                    if (now - s.lastSeen > EXPIRY_MILLIS) {
                        dead.addElement(s);
                    }
                }
            }
            for (int i = 0; i < dead.size(); i++) {
                server.log("http session expired: " + dead.elementAt(i));
                ((HttpSession) dead.elementAt(i)).close();
            }
        }
    }

    private String newCookie() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            int b = random.nextInt(256);
            sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            server.log("http " + method + " " + ex.getRequestURI() + " (" + body.length + " B)");
            String base = "http://" + host(ex);
            if ("/".equals(path) && "POST".equalsIgnoreCase(method)) {
                tunnel(ex, body);
            } else if ("/getSvrAddr".equals(path)) {
                text(ex, base + "/svrAddr");
            } else if ("/svrAddr".equals(path)) {
                // No other server to redirect to: "1" keeps the login failure.
                text(ex, "1");
            } else if ("/register".equals(path) && "GET".equalsIgnoreCase(method)) {
                text(ex, base + "/register/submit");
            } else if ("/register/submit".equals(path)) {
                text(ex, register(Wire.text(body)));
            } else if ("/addcredit".equals(path)) {
                text(ex, base + "/addcredit/pin");
            } else if ("/addcredit/pin".equals(path)) {
                Hashtable q = form(query);
                text(ex, String.valueOf(server.addCredit((String) q.get("userid"), (String) q.get("pin"))));
            } else if (path.startsWith("/media/")) {
                Object[] m = server.media(path.substring("/media/".length()));
                if (m == null) {
                    respond(ex, 404, new byte[0], "text/plain", null);
                } else {
                    respond(ex, 200, (byte[]) m[1], "image/" + m[0], null);
                }
            } else {
                respond(ex, 404, new byte[0], "text/plain", null);
            }
        } catch (RuntimeException e) {
            server.log("http: " + e);
            e.printStackTrace();
            respond(ex, 500, new byte[0], "text/plain", null);
        } finally {
            ex.close();
        }
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (h == null || h.length() == 0) {
            h = ex.getRequestHeaders().getFirst("Host");
        }
        if (h == null || h.length() == 0) {
            h = "127.0.0.1:" + getPort();
        }
        return h;
    }

    /** The registration POST: a=reg&l=..&e=..&p=..&ae=..&m=.., form-encoded (the client escapes "+" in m, "%", "&", "+" in p). */
    private String register(String body) throws IOException {
        Hashtable f = new Hashtable();
        int start = 0;
        while (start <= body.length()) {
            int amp = body.indexOf('&', start);
            if (amp < 0) {
                amp = body.length();
            }
            String pair = body.substring(start, amp);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            start = amp + 1;
        }
        String email = (String) f.get("e");
        String password = (String) f.get("p");
        String mobile = (String) f.get("m");
        if (mobile != null) {
            mobile = mobile.replace("%2B", "+").replace("%2b", "+");
        }
        if (!"reg".equals(f.get("a"))) {
            return "r=2";
        }
        return "r=" + server.registerWeb(email, password, mobile);
    }

    private static Hashtable form(String query) {
        Hashtable q = new Hashtable();
        if (query == null) {
            return q;
        }
        String[] parts = query.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                // the client does not URL-encode these values: keep them raw
                q.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        return q;
    }

    /** POST /: the frames of one client request; the answer carries every frame queued for the session. */
    private void tunnel(HttpExchange ex, byte[] body) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("mrgkie");
        Vector packets = new Vector();
        Wire.Reader r = new Wire.Reader(body);
        while (r.available() >= 4) {
            int len = r.i32();
            if (len < 12 || len > r.available()) {
                server.log("http: bad frame length " + len);
                break;
            }
            packets.addElement(Packet.parse(r.bytes(len)));
        }

        HttpSession session = null;
        if (cookie != null) {
            synchronized (sessions) {
                session = (HttpSession) sessions.get(cookie);
            }
        }
        Wire.Writer reply = new Wire.Writer();
        String setCookie = null;
        boolean loginExchange = false;
        for (int i = 0; i < packets.size(); i++) {
            Packet p = (Packet) packets.elementAt(i);
            if (p.isControl() && p.value == Packet.LOGIN) {
                if (session != null && session.isOpen()) {
                    session.close();
                }
                session = null;
                Server.LoginResult lr = server.authenticate(p.body);
                byte[] b = lr.reply.toBytes();
                reply.i32(b.length).bytes(b);
                loginExchange = true;
                if (lr.user != null) {
                    setCookie = newCookie();
                    session = new HttpSession(lr.user, setCookie);
                    synchronized (sessions) {
                        sessions.put(setCookie, session);
                    }
                    server.attach(session);
                }
            } else if (p.isControl()) {
                if (p.value == Packet.LOGOUT && session != null) {
                    session.close();
                }
            } else if (session != null && session.isOpen()) {
                session.lastSeen = System.currentTimeMillis();
                server.dispatch(session, p);
            } else {
                server.log("http: " + p + " without a session, dropped");
            }
        }

        if (!loginExchange) {
            if (session != null) {
                session.lastSeen = System.currentTimeMillis();
                if (session.kicked) {
                    byte[] k = Packet.control(Packet.KICK, new Wire.Writer().i32(1).toByteArray()).toBytes();
                    reply.i32(k.length).bytes(k);
                    setCookie = newCookie();
                    synchronized (sessions) {
                        sessions.remove(session.cookie);
                    }
                } else {
                    reply.bytes(session.drain());
                    setCookie = session.cookie;
                }
            } else if (cookie != null && cookie.length() > 0 && !NO_COOKIE.equals(cookie)) {
                // Unknown or expired session: a different cookie makes the client log in again.
                setCookie = newCookie();
            }
        }
        respond(ex, 200, reply.toByteArray(), "application/octet-stream", setCookie);
    }

    private void text(HttpExchange ex, String s) throws IOException {
        respond(ex, 200, Wire.utf8(s), "text/plain; charset=UTF-8", null);
    }

    private void respond(HttpExchange ex, int code, byte[] body, String type, String cookie) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) {
            h.set("Content-Type", type);
        }
        if (cookie != null) {
            h.set("Set-mrgkie", cookie);
        }
        // -1 makes the server send "Content-length: 0" (0 would mean chunked, which the client cannot read)
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private final class HttpSession extends Session {
        final String cookie;
        volatile long lastSeen = System.currentTimeMillis();
        volatile boolean kicked;
        private final Vector queue = new Vector();

        HttpSession(User user, String cookie) {
            super(HttpTransport.this.server, user);
            this.cookie = cookie;
        }

        protected boolean deliver(byte[] packet) {
            synchronized (queue) {
                if (!open) {
                    return false;
                }
                queue.addElement(packet);
                return true;
            }
        }

        /** All queued packets, framed, and empties the queue. */
        byte[] drain() {
            Wire.Writer w = new Wire.Writer();
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    byte[] p = (byte[]) queue.elementAt(i);
                    w.i32(p.length).bytes(p);
                }
                queue.removeAllElements();
            }
            return w.toByteArray();
        }

        protected void kick() {
            Vector left;
            synchronized (queue) {
                open = false;
                kicked = true;
                left = new Vector(queue);
                queue.removeAllElements();
            }
            server.detach(this);
            for (int i = 0; i < left.size(); i++) {
                server.deliver(user.name, Packet.parse((byte[]) left.elementAt(i)));
            }
        }

        protected void close() {
            Vector left;
            synchronized (queue) {
                open = false;
                left = new Vector(queue);
                queue.removeAllElements();
            }
            synchronized (sessions) {
                sessions.remove(cookie);
            }
            server.detach(this);
            for (int i = 0; i < left.size(); i++) {
                server.deliver(user.name, Packet.parse((byte[]) left.elementAt(i)));
            }
        }
    }
}
