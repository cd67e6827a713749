// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Services 4 (RSS management) and 15 (RSS content), client class TaggedRecord. C→S u8 kind,
 * values; S→C u8 request kind, u8 reply kind, body:
 * <pre>
 *  4: {1}                          → (1, 17, gz RssFeed*)   the user's subscriptions
 *     {3, str8 url}                → (3, 17, gz RssFeed) or (3, 18, u8 1 invalid URL / 2 no feed / 3 parse error)
 *     {4, i64 channel}             unsubscribe, no reply
 *     {5, u8 region, i32, i32} / {9, str8 root} → (5|9, 20, gz RssCategory*)   from the categories file
 *     {6, i32 category, i32 from, i32 count}    → (6, 17, gz RssFeed*)
 *     {11, i64 channel*}           → (11, 23, {i64 channel, i32 0, str8 channel link}*)
 * 15: {33, i64 ch, i32, i32 max, i32 lastItemId} → (33, 49, gz RssItem*) items above lastItemId, newest first
 *     {34|38, i64 ch, i32 item, i32, i32 max}   → (34|38, 50, i64, i32 item, i32 chars sent, i32 chars in all, gz text)
 *                                  38: the item's description as text, 34: the text of the item's link page
 *     {35, i64 ch, i32 item}       → (35, 51, i64, i32, gz {str8 url, i32 0, str8 MIME type}*)  the enclosures
 *     {37, i64 ch, i32 item, u8 index, u16 w, u16 h} → (37, 52, i64, i32, u8 index, i32 size, gz bytes)
 *  S→C pushed (0, 17, gz RssFeed) when a subscribed feed has new items (feeds are polled on a timer and on 1/33).
 * </pre>
 * RssFeed = i64 id, str8 title, str8 url, i32 updated secs, i32 newest item id, blk32 (empty);
 * RssItem = i64 channel, i32 id, str8 title, i32 date secs, str8 link, str8 author, str8 "", u8 enclosures, blk32;
 * RssCategory = i32 id, str8 name, i32 channel count. Feeds are fetched over HTTP and parsed as RSS 2.0; the
 * categories and their channels come from a text file (default stubs/standin/rss-categories.txt, or the system
 * property standin.rssCategories): "[name]" starts a category, each next line is "URL [title]".
 */
public final class RssService implements Service {
    static final int TYPE = 4, CONTENT = 15;
    private static final String SUBS = "rss.subscriptions";

    /** url → RssChannel; ids are handed out in order */
    private final Hashtable channels = new Hashtable();
    private final Vector channelList = new Vector();
    /** categories: Object[]{String name, Vector of String[]{url, title}} */
    private Vector categories = new Vector();
    private Server server;
    private final Timer timer = new Timer("rss-poll", true);

    RssService(Server server) {
        this.server = server;
        server.register(CONTENT, this);
        String file = System.getProperty("standin.rssCategories", "stubs/standin/rss-categories.txt");
        try {
            loadCategories(new File(file));
        } catch (IOException e) {
            server.log("rss: no categories file " + file);
        }
        long period = 1000L * Integer.getInteger("standin.rssPoll", 60).intValue();
        timer.schedule(new TimerTask() {
            public void run() {
                poll();
            }
        }, period, period);
    }

    /** Reads the categories file (see the class comment). */
    public void loadCategories(File f) throws IOException {
        Vector cats = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            Vector current = null;
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = new Vector();
                    cats.addElement(new Object[] {line.substring(1, line.length() - 1).trim(), current});
                } else if (current != null) {
                    int sp = line.indexOf(' ');
                    String url = sp < 0 ? line : line.substring(0, sp);
                    current.addElement(new String[] {url, sp < 0 ? "" : line.substring(sp + 1).trim()});
                }
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            categories = cats;
        }
    }

    /** The channel of a URL, made (not yet fetched) if new. */
    synchronized RssChannel channel(String url) {
        RssChannel c = (RssChannel) channels.get(url);
        if (c == null) {
            c = new RssChannel(channelList.size() + 1, url);
            channels.put(url, c);
            channelList.addElement(c);
        }
        return c;
    }

    synchronized RssChannel channel(long id) {
        return id > 0 && id <= channelList.size() ? (RssChannel) channelList.elementAt((int) id - 1) : null;
    }

    /** The channel ids (Long) a user subscribed, in order. */
    private Vector subscriptions(User u) {
        synchronized (u.data) {
            Vector v = (Vector) u.data.get(SUBS);
            if (v == null) {
                v = new Vector();
                u.data.put(SUBS, v);
            }
            return v;
        }
    }

    /** The URLs a user subscribed. */
    public Vector getSubscriptions(String user) {
        Vector r = new Vector();
        User u = server.getUser(user);
        if (u != null) {
            Vector subs = subscriptions(u);
            synchronized (subs) {
                for (int i = 0; i < subs.size(); i++) {
                    r.addElement(channel(((Long) subs.elementAt(i)).longValue()).url);
                }
            }
        }
        return r;
    }

    /**
     * Fetches every subscribed feed again and pushes (0, 17, feed) to each online subscriber of a feed that has new
     * items. Runs on the timer; tests call it to poll at once.
     */
    public void poll() {
        Vector users = server.getUsers();
        Hashtable fetched = new Hashtable();
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            Vector subs = subscriptions(u);
            Vector ids;
            synchronized (subs) {
                ids = new Vector(subs);
            }
            for (int j = 0; j < ids.size(); j++) {
                RssChannel c = channel(((Long) ids.elementAt(j)).longValue());
                Integer fresh = (Integer) fetched.get(c);
                if (fresh == null) {
                    fresh = new Integer(c.fetch()[1]);
                    fetched.put(c, fresh);
                }
                if (fresh.intValue() > 0 && server.isOnline(u.name)) {
                    Wire.Writer w = new Wire.Writer().u8(0).u8(17).gz0();
                    writeFeed(w, c);
                    server.deliver(u.name, Packet.service(TYPE, null, w.toByteArray()));
                }
            }
        }
    }

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int kind = r.u8();
        Vector subs = subscriptions(session.user());
        Wire.Writer w = new Wire.Writer().u8(kind);
        switch (kind) {
            case 1: {
                w.u8(17).gz0();
                synchronized (subs) {
                    for (int i = 0; i < subs.size(); i++) {
                        writeFeed(w, channel(((Long) subs.elementAt(i)).longValue()));
                    }
                }
                break;
            }
            case 3: {
                RssChannel c = channel(r.str8().trim());
                int result = c.fetch()[0];
                if (result != RssChannel.OK) {
                    w.u8(18).u8(result);
                    break;
                }
                Long id = new Long(c.id);
                synchronized (subs) {
                    if (!subs.contains(id)) {
                        subs.addElement(id);
                    }
                }
                writeFeed(w.u8(17).gz0(), c);
                break;
            }
            case 4:
                synchronized (subs) {
                    subs.removeElement(new Long(r.i64()));
                }
                return;
            case 5:
            case 9: {
                w.u8(20).gz0();
                Vector cats;
                synchronized (this) {
                    cats = categories;
                }
                for (int i = 0; i < cats.size(); i++) {
                    Object[] cat = (Object[]) cats.elementAt(i);
                    w.i32(i + 1).str8((String) cat[0]).i32(((Vector) cat[1]).size());
                }
                break;
            }
            case 6: {
                int cat = r.i32();
                int from = Math.max(0, r.i32());
                int count = r.i32();
                w.u8(17).gz0();
                Vector cats;
                synchronized (this) {
                    cats = categories;
                }
                if (cat >= 1 && cat <= cats.size()) {
                    Vector list = (Vector) ((Object[]) cats.elementAt(cat - 1))[1];
                    for (int i = from; i < list.size() && i < from + count; i++) {
                        String[] entry = (String[]) list.elementAt(i);
                        RssChannel c = channel(entry[0]);
                        String title = c.getTitle();
                        writeFeed(w, c, title.length() > 0 ? title : entry[1].length() > 0 ? entry[1] : entry[0]);
                    }
                }
                break;
            }
            case 11: {
                w.u8(23);
                while (r.available() >= 8) {
                    RssChannel c = channel(r.i64());
                    if (c != null) {
                        String link;
                        synchronized (c) {
                            link = c.link;
                        }
                        w.i64(c.id).i32(0).str8(link);
                    }
                }
                break;
            }
            case 33: {
                RssChannel c = channel(r.i64());
                r.i32();
                int max = r.i32();
                int last = r.i32();
                w.u8(49).gz0();
                if (c == null) {
                    break;
                }
                c.fetch();
                Vector items = c.itemsAfter(last, max);
                for (int i = 0; i < items.size(); i++) {
                    RssChannel.Item it = (RssChannel.Item) items.elementAt(i);
                    w.i64(c.id).i32(it.id).str8(it.title).i32(it.date).str8(it.link).str8(it.author).str8("")
                            .u8(it.enclosures.size()).blk32(null);
                }
                break;
            }
            case 34:
            case 38: {
                long ch = r.i64();
                int itemId = r.i32();
                r.i32();
                int max = r.i32();
                RssChannel c = channel(ch);
                RssChannel.Item it = c == null ? null : c.item(itemId);
                String text = "";
                if (it != null) {
                    text = RssChannel.plain(it.description);
                    if (kind == 34 && it.link.length() > 0) {
                        try {
                            text = RssChannel.plain(Wire.text(RssChannel.get(it.link)));
                        } catch (IOException e) {
                            server.log("rss: full text of " + it.link + ": " + e);
                        }
                    }
                }
                String sent = max > 0 && text.length() > max ? text.substring(0, max) : text;
                w.u8(50).i64(ch).i32(itemId).i32(sent.length()).i32(text.length()).gz0().bytes(Wire.utf8(sent));
                break;
            }
            case 35: {
                long ch = r.i64();
                int itemId = r.i32();
                RssChannel c = channel(ch);
                RssChannel.Item it = c == null ? null : c.item(itemId);
                w.u8(51).i64(ch).i32(itemId).gz0();
                for (int i = 0; it != null && i < it.enclosures.size(); i++) {
                    String[] enc = (String[]) it.enclosures.elementAt(i);
                    w.str8(enc[0]).i32(0).str8(enc[1]);
                }
                break;
            }
            case 37: {
                long ch = r.i64();
                int itemId = r.i32();
                int index = r.u8();
                RssChannel c = channel(ch);
                RssChannel.Item it = c == null ? null : c.item(itemId);
                byte[] data = new byte[0];
                if (it != null && index < it.enclosures.size()) {
                    String url = ((String[]) it.enclosures.elementAt(index))[0];
                    try {
                        data = RssChannel.get(url);
                    } catch (IOException e) {
                        server.log("rss: picture " + url + ": " + e);
                    }
                }
                w.u8(52).i64(ch).i32(itemId).u8(index).i32(data.length).gz0().bytes(data);
                break;
            }
            default:
                server.log("rss: unknown kind " + kind);
                return;
        }
        session.reply(p, w.toByteArray());
    }

    private static void writeFeed(Wire.Writer w, RssChannel c) {
        writeFeed(w, c, c.getTitle());
    }

    private static void writeFeed(Wire.Writer w, RssChannel c, String title) {
        synchronized (c) {
            w.i64(c.id).str8(title).str8(c.url).i32(c.updated).i32(c.lastItemId).blk32(null);
        }
    }

    public void loggedIn(Session session) {
    }
}
