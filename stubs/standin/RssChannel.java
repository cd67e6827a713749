// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One RSS channel as the stand-in aggregates it: its URL is fetched over HTTP and parsed as RSS 2.0; the items are
 * kept with their text and enclosures, each new item getting the next item id (older items of one fetch first).
 */
public final class RssChannel {
    /** fetch results (the subscribe failure codes of the client): */
    public static final int OK = 0, INVALID_URL = 1, NO_FEED = 2, PARSE_ERROR = 3;

    public final long id;
    public final String url;
    String title = "";
    String link = "";
    /** secs of the last fetch that found new items */
    int updated;
    int lastItemId;
    /** Item, oldest first */
    final Vector items = new Vector();
    private final Hashtable keys = new Hashtable();

    RssChannel(long id, String url) {
        this.id = id;
        this.url = url;
    }

    /** One feed item. */
    static final class Item {
        int id;
        String title = "", link = "", author = "", description = "";
        int date;
        /** String[]{url, MIME type} */
        final Vector enclosures = new Vector();
    }

    synchronized int newestId() {
        return lastItemId;
    }

    synchronized String getTitle() {
        return title;
    }

    synchronized Item item(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            Item it = (Item) items.elementAt(i);
            if (it.id == itemId) {
                return it;
            }
        }
        return null;
    }

    /** Items with an id above lastId, newest first, at most max (0 = all). */
    synchronized Vector itemsAfter(int lastId, int max) {
        Vector r = new Vector();
        for (int i = items.size() - 1; i >= 0 && (max <= 0 || r.size() < max); i--) {
            Item it = (Item) items.elementAt(i);
            if (it.id > lastId) {
                r.addElement(it);
            }
        }
        return r;
    }

    /** Fetches and parses the feed; returns OK or a failure code. The number of new items is in the result's [1]. */
    int[] fetch() {
        Document doc;
        try {
            URL u = new URL(url);
            if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol()) || u.getHost().length() == 0) {
                return new int[] {INVALID_URL, 0};
            }
            byte[] data;
            try {
                data = get(url);
            } catch (IOException e) {
                return new int[] {NO_FEED, 0};
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (MalformedURLException e) {
            return new int[] {INVALID_URL, 0};
        } catch (Exception e) {
            return new int[] {PARSE_ERROR, 0};
        }
        Element root = doc.getDocumentElement();
        Element channel = child(root, "channel");
        if (!"rss".equals(root.getLocalName()) || channel == null) {
            return new int[] {PARSE_ERROR, 0};
        }
        NodeList list = channel.getChildNodes();
        Vector fresh = new Vector();
        synchronized (this) {
            title = text(channel, "title");
            link = text(channel, "link");
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if (n instanceof Element && "item".equals(n.getLocalName())) {
                    Element e = (Element) n;
                    Item it = new Item();
                    it.title = text(e, "title");
                    it.link = text(e, "link");
                    it.author = text(e, "author");
                    if (it.author.length() == 0) {
                        it.author = text(e, "creator");
                    }
                    it.description = text(e, "description");
                    it.date = date(text(e, "pubDate"));
                    NodeList ch = e.getChildNodes();
                    for (int j = 0; j < ch.getLength(); j++) {
                        if (ch.item(j) instanceof Element && "enclosure".equals(ch.item(j).getLocalName())) {
                            Element enc = (Element) ch.item(j);
                            it.enclosures.addElement(new String[] {enc.getAttribute("url"), enc.getAttribute("type")});
                        }
                    }
                    String key = text(e, "guid");
                    if (key.length() == 0) {
                        key = it.link.length() > 0 ? it.link : it.title + "\n" + it.description;
                    }
                    if (!keys.containsKey(key)) {
                        keys.put(key, it);
                        fresh.insertElementAt(it, 0);
                    }
                }
            }
            int now = (int) (System.currentTimeMillis() / 1000);
            for (int i = 0; i < fresh.size(); i++) {
                Item it = (Item) fresh.elementAt(i);
                it.id = ++lastItemId;
                if (it.date == 0) {
                    it.date = now;
                }
                items.addElement(it);
            }
            if (fresh.size() > 0) {
                updated = now;
            }
        }
        return new int[] {OK, fresh.size()};
    }

    /** GET over HTTP: the body, or IOException for anything but 200. */
    static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Plain text of an HTML fragment: tags dropped (paragraphs and breaks become new lines), entities decoded. */
    static String plain(String html) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        String lower = html.toLowerCase(Locale.ROOT);
        while (i < html.length()) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                String tag = lower.substring(i + 1, end);
                if (tag.startsWith("script") || tag.startsWith("style")) {
                    int close = lower.indexOf("</" + tag.substring(0, tag.startsWith("script") ? 6 : 5), end);
                    end = close < 0 ? html.length() - 1 : lower.indexOf('>', close);
                    if (end < 0) {
                        break;
                    }
                } else if (tag.startsWith("br") || tag.startsWith("p") || tag.startsWith("/p") || tag.startsWith("div")
                        || tag.startsWith("/div") || tag.startsWith("li") || tag.startsWith("h") || tag.startsWith("/h")) {
                    sb.append('\n');
                }
                i = end + 1;
            } else if (c == '&') {
                int end = html.indexOf(';', i);
                String ent = end > i && end - i < 10 ? html.substring(i + 1, end) : null;
                String r = ent == null ? null : entity(ent);
                if (r == null) {
                    sb.append(c);
                    i++;
                } else {
                    sb.append(r);
                    i = end + 1;
                }
            } else {
                sb.append(c == '\r' || c == '\t' ? ' ' : c);
                i++;
            }
        }
        // collapse blank runs
        StringBuffer out = new StringBuffer();
        String[] lines = sb.toString().split("\n");
        for (int k = 0; k < lines.length; k++) {
            String l = lines[k].replaceAll(" +", " ").trim();
            if (l.length() > 0) {
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(l);
            }
        }
        return out.toString();
    }

    private static String entity(String e) {
        if (e.startsWith("#x") || e.startsWith("#X")) {
            try {
                return String.valueOf((char) Integer.parseInt(e.substring(2), 16));
            } catch (NumberFormatException x) {
                return null;
            }
        }
        if (e.startsWith("#")) {
            try {
                return String.valueOf((char) Integer.parseInt(e.substring(1)));
            } catch (NumberFormatException x) {
                return null;
            }
        }
        String[][] named = {{"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", " "}};
        for (int i = 0; i < named.length; i++) {
            if (named[i][0].equals(e)) {
                return named[i][1];
            }
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        NodeList l = parent.getChildNodes();
        for (int i = 0; i < l.getLength(); i++) {
            if (l.item(i) instanceof Element && name.equals(l.item(i).getLocalName())) {
                return (Element) l.item(i);
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** RFC 822 date of RSS 2.0 in secs, 0 if there is none. */
    private static int date(String s) {
        String[] forms = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};
        for (int i = 0; i < forms.length; i++) {
            try {
                Date d = new SimpleDateFormat(forms[i], Locale.ENGLISH).parse(s);
                return (int) (d.getTime() / 1000);
            } catch (Exception e) {
                // next form
            }
        }
        return 0;
    }
}
