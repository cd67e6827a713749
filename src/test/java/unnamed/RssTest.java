package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import Main.MORANGE;
import standin.RssService;

/** The RSS component against the stand-in's services 4/15, which read feeds this test serves on 127.0.0.1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RssTest {
    static final String USER = "rita@mail.example";
    static MORANGE m;
    static RssService rss;
    static String base;
    /** path → String[]{type, body} served by the test's feed server; requested paths are logged */
    static final Hashtable files = new Hashtable();
    static final Vector requested = new Vector();
    /**
     * Byte size of the served WAV file, header included; step d expects the player to show it.
     */
    static int clipLength;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound, so
        // every feed URL points at it.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                requested.addElement(path);
                byte[][] f = (byte[][]) files.get(path);
                if (f == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.getResponseHeaders().set("Content-Type", new String(f[0], "UTF-8"));
                    // The length is sent up front, so the client receives a fixed-size body rather
                    // than a chunked one.
                    ex.sendResponseHeaders(200, f[1].length);
                    OutputStream out = ex.getResponseBody();
                    out.write(f[1]);
                    out.close();
                }
                ex.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        serve("/story.html", "text/html", "<html><body><h1>Harbour</h1><p>The full story of the pier.</p></body></html>");
        serve("/pic.png", "image/png", Images.class.getResourceAsStream("/logo.png"));
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        // 800 unsigned 8-bit mono samples at 8000 Hz, a tenth of a second of silence written as a
        // WAV file, so the clip needs no resource file.
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(
                new byte[800]), new javax.sound.sampled.AudioFormat(8000f, 8, 1, false, false), 800),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, wav);
        clipLength = wav.size();
        serve("/clip.wav", "audio/x-wav", wav.toByteArray());
        serve("/bad.xml", "text/xml", "not a feed");
        StringBuffer longText = new StringBuffer();
        // Appends numbered sentences until the text reaches at least 1500 characters.
        for (int i = 0; longText.length() < 1500; i++) {
            longText.append("Line ").append(i).append(" of the council report. ");
        }
        news(item("n2", "Council meeting", "/council", longText.toString(), ""));
        serve("/tech.xml", "text/xml", feed("Tech", ""));
        // a category with more channels than one page (100) of the client
        File cats = File.createTempFile("rss-categories", ".txt");
        cats.deleteOnExit();
        StringBuffer sb = new StringBuffer("[Tech]\n" + base + "/tech.xml Tech\n[Many]\n");
        for (int i = 0; i < 103; i++) {
            sb.append(base).append("/many").append(i).append(".xml Many ").append(i).append('\n');
        }
        OutputStream out = new FileOutputStream(cats);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        rss = (RssService) Harness.server().getService(4);
        rss.loadCategories(cats);
        // The login comes last, so the categories and feeds already exist when the client first
        // asks for them.
        m = Harness.startLoggedIn(USER, "pw");
    }

    /**
     * A String is sent as UTF-8, a byte array as it is, and anything else is read as an
     * InputStream to its end. A later call for the same path replaces the earlier body.
     */
    static void serve(String path, String type, Object body) throws IOException {
        byte[] b;
        if (body instanceof String) {
            b = ((String) body).getBytes("UTF-8");
        } else if (body instanceof byte[]) {
            b = (byte[]) body;
        } else {
            b = IoUtil.readAll((java.io.InputStream) body);
        }
        files.put(path, new byte[][] {type.getBytes("UTF-8"), b});
    }

    /**
     * Joins the parts into RSS XML as they are, with nothing escaped, so description and
     * enclosures must already be valid XML; the link is made absolute with base.
     */
    static String item(String guid, String title, String link, String description, String enclosures) {
        return "<item><title>" + title + "</title><link>" + base + link + "</link><guid>" + guid + "</guid>"
                + "<author>Ann</author><description>" + description + "</description>" + enclosures + "</item>";
    }

    static String feed(String title, String items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title + "</title><link>" + base
                + "/</link>" + items + "</channel></rss>";
    }

    static void news(String items) throws IOException {
        serve("/news.xml", "text/xml", feed("Local news", items));
    }

    /**
     * The description is escaped HTML, so the reader has to decode and strip it to show "The
     * harbour is open again.". The enclosures are written with BASE and then get the server's
     * address; base holds no '$' or '\', so replaceAll treats it as literal text.
     */
    static String harbour() {
        return item("n1", "Harbour reopens", "/story.html",
            "&lt;p&gt;The harbour is open again.&lt;/p&gt;",
            "<enclosure url=\"BASE/pic.png\" type=\"image/png\"/><enclosure url=\"BASE/clip.wav\" type=\"audio/x-wav\"/>").replaceAll("BASE", base);
    }

    // ------------------------------------------------------------------ helpers

    static BaseScreen current() {
        return BaseScreen.canvas.currentScreen;
    }

    static boolean waitFor(long ms, Harness.Cond c) throws Exception {
        return Harness.waitFor(ms, c);
    }

    static void waitCurrent(final Class c) throws Exception {
        assertTrue("current: " + current(), waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return c.isInstance(current());
            }
        }));
    }

    /** Runs the screen's command with this label, as the Options menu does. */
    static void command(BaseScreen s, String label) {
        // Entries that are null are skipped; the first command with this label runs, as if picked
        // from the menu, and the test fails when none matches.
        Vector cmds = s.getCommands();
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c != null && label.equals(c.getLabel())) {
                ((javax.microedition.lcdui.CommandListener) s).commandAction(c, BaseScreen.canvas);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + s);
    }

    static Field declaredField(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Paints the canvas on the event thread into an offscreen 240×320 image, so whatever the
     * canvas works out while painting, such as the commands it shows, is brought up to date.
     */
    static void paintCanvas() throws Exception {
        final javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        Harness.ui(new Runnable() {
            public void run() {
                BaseScreen.canvas.paint(img.getGraphics());
            }
        });
    }

    static boolean hasCommand(BaseScreen s, String label) {
        Vector cmds = s.getCommands();
        for (int i = 0; i < cmds.size(); i++) {
            if (cmds.elementAt(i) != null && label.equals(((Command) cmds.elementAt(i)).getLabel())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a popup with this title on the screen and answers it with the item labelled answer (null: none). */
    static String popup(BaseScreen s, String title, String answer) throws Exception {
        // The message is read before the answer is given, because answering can close or change
        // the popup; with a null answer the popup is only waited for.
        CommandPopup p = Harness.waitForMenu(s, title, 8000);
        String msg = p.message;
        if (answer != null) {
            for (int i = 0; i < p.commands.size(); i++) {
                Command c = (Command) p.commands.elementAt(i);
                if (answer.equals(c.getLabel())) {
                    p.listener.commandAction(c, BaseScreen.canvas);
                    return msg;
                }
            }
            throw new AssertionError("no " + answer + " in " + title);
        }
        return msg;
    }

    static String text(SmartView v) {
        StringBuffer sb = new StringBuffer();
        // Holds the widget Vector's own lock, which its synchronized methods also use, so the
        // screen cannot add or remove widgets while the text is built.
        synchronized (v.widgets) {
            for (int i = 0; i < v.widgets.size(); i++) {
                Object w = v.widgets.elementAt(i);
                // The checks run in this order, so a TextItem gives its value and a PlainTextItem
                // its display text before the plain Widget text is tried.
                if (w instanceof TextItem) {
                    sb.append(((TextItem) w).value).append('\n');
                } else if (w instanceof PlainTextItem) {
                    sb.append(((PlainTextItem) w).displayText).append('\n');
                } else if (w instanceof Widget && ((Widget) w).text != null) {
                    sb.append(((Widget) w).text).append('\n');
                }
            }
        }
        return sb.toString();
    }

    static Widget widget(SmartView v, Class c) {
        synchronized (v.widgets) {
            for (int i = 0; i < v.widgets.size(); i++) {
                if (c.isInstance(v.widgets.elementAt(i))) {
                    return (Widget) v.widgets.elementAt(i);
                }
            }
        }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static RssFeed channel(final ItemListScreen list, final String title) throws Exception {
        final RssFeed[] r = new RssFeed[1];
        // Polls because the list fills from the server asynchronously; every widget is cast to
        // RssFeed and matched on its string 0. The wait's result is ignored, and the assertNotNull
        // below reports a miss with the list's size.
        waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                synchronized (list.widgets) {
                    for (int i = 0; i < list.widgets.size(); i++) {
                        RssFeed f = (RssFeed) list.widgets.elementAt(i);
                        if (title.equals(f.getString((byte) 0))) {
                            r[0] = f;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        assertNotNull("channel " + title + " in " + list.widgets.size(), r[0]);
        return r[0];
    }

    static RssItem openChannelItem(String channel, final String title) throws Exception {
        // The channel list is shown first so that selecting the channel opens its items screen the
        // way a user would.
        RssChannelList.getInstance().show();
        RssChannelList.getInstance().onItemSelected(channel(RssChannelList.getInstance(), channel));
        final RssItemsScreen items = RssItemsScreen.getInstance();
        final RssItem[] r = new RssItem[1];
        assertTrue(title + " not in items", waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                synchronized (items.widgets) {
                    for (int i = 0; i < items.widgets.size(); i++) {
                        RssItem it = (RssItem) items.widgets.elementAt(i);
                        if (title.equals(it.getString((byte) 0))) {
                            r[0] = it;
                            return true;
                        }
                    }
                }
                return false;
            }
        }));
        return r[0];
    }

    /**
     * The item's text arrives asynchronously, so this waits until the reader shows expect and
     * prints the whole text when it never appears.
     */
    static DisplayRssItem read(RssItem item, final String expect) throws Exception {
        RssItemsScreen.getInstance().onItemSelected(item);
        waitCurrent(DisplayRssItem.class);
        final DisplayRssItem v = (DisplayRssItem) current();
        assertTrue(text(v), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return text(v).indexOf(expect) >= 0;
            }
        }));
        return v;
    }

    static void subscribe(String url) throws Exception {
        RssChannelList list = RssChannelList.getInstance();
        list.show();
        command(list, "Add channel");
        assertTrue(waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                // Add channel brings up an LCDUI text box as the display's current screen, outside
                // the canvas, so the check polls the display and not currentScreen.
                return m.display.getCurrent() instanceof ValueTextBox;
            }
        }));
        ValueTextBox box = (ValueTextBox) m.display.getCurrent();
        assertEquals("Please input a URL:", box.getTitle());
        box.setString(url);
        // Pressing OK hands the URL to the channel list, which subscribes through the server and
        // then shows a popup.
        box.commandAction(box.okCommand, box);
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void a_rootAddChannelItemsAndHelp() throws Exception {
        RssRootScreen root = RssRootScreen.getInstance();
        root.show();
        assertEquals("My channels", RssRootScreen.feedsItem.getTextAt(0));
        assertEquals("Categories", RssRootScreen.categoriesItem.getTextAt(0));
        // The settings entry opens its form directly; going back returns to the root screen.
        RssRootScreen.settingsItem.onSelect();
        waitCurrent(RssSettingsForm.class);
        current().goBack();

        command(root, "Help");
        waitCurrent(ResourceTextScreen.class);
        assertTrue(text((SmartView) current()).indexOf("My channels") >= 0);
        current().goBack();

        news(harbour() + item("n2", "Council meeting", "/council", "x", ""));
        subscribe(base + "/news.xml");
        assertTrue(popup(current(), "RSS Feed Subscription", "OK").indexOf("Subscribed to") >= 0);
        channel(RssChannelList.getInstance(), "Local news");
        assertEquals(base + "/news.xml", rss.getSubscriptions(USER).elementAt(0));

        // items list of the channel: both feed items, newest first
        RssItem harbour = openChannelItem("Local news", "Harbour reopens");
        // Both feed items are listed; getString 1 returns the absolute link and getString 2 the
        // author item() writes.
        assertEquals(2, RssItemsScreen.getInstance().widgets.size());
        assertEquals(base + "/story.html", harbour.getString((byte) 1));
        assertEquals("Ann", harbour.getString((byte) 2));
    }

    @Test
    public void b_readItemFullTextAndOriginalContent() throws Exception {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; longText.length() < 1500; i++) {
            longText.append("Line ").append(i).append(". ");
        }
        news(harbour() + item("n2", "Council meeting", "/council", longText.toString(), ""));
        // the stand-in keeps the first text of an item it has seen: the council text is from subscribe time
        RssItem council = openChannelItem("Local news", "Council meeting");
        DisplayRssItem v = read(council, "x");
        current().goBack();

        RssItem harbour = openChannelItem("Local news", "Harbour reopens");
        v = read(harbour, "The harbour is open again.");
        // The reader shows the item's link as well as its decoded text.
        assertTrue(text(v), text(v).indexOf(base + "/story.html") >= 0);
        // Full-text content replaces the text with the linked page's body; Original content
        // switches back to the feed's description.
        command(v, "Full-text content");
        final DisplayRssItem fv = v;
        assertTrue(text(v), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return text(fv).indexOf("The full story of the pier.") >= 0;
            }
        }));
        command(v, "Original content");
        assertTrue(text(v), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return text(fv).indexOf("The harbour is open again.") >= 0;
            }
        }));
        // Once the item has been read, its byte 0 equals 1.
        assertTrue(harbour.getByte((byte) 0) == 1);
    }

    @Test
    public void c_moreLoadsTheRestOfALongTextAndDelete() throws Exception {
        StringBuffer longText = new StringBuffer();
        for (int i = 0; longText.length() < 1500; i++) {
            longText.append("Line ").append(i).append(". ");
        }
        news(harbour() + item("n2", "Council meeting", "/council", "x", "")
                + item("n3", "Long report", "/long", longText.toString() + "END.", ""));
        RssChannelList.getInstance().show();
        RssChannelList.getInstance().onItemSelected(channel(RssChannelList.getInstance(), "Local news"));
        command(RssItemsScreen.getInstance(), "Refresh list");
        final RssItem longItem = openChannelItem("Local news", "Long report");
        // At first only part of the long text is shown, with a note giving the full character
        // count; More loads the rest, and the note goes away.
        final DisplayRssItem v = read(longItem, "characters in total.");
        assertTrue(text(v).indexOf("END.") < 0);
        command(v, "More");
        assertTrue(text(v), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return text(v).indexOf("END.") >= 0 && text(v).indexOf("characters in total.") < 0;
            }
        }));

        // Delete: confirmed, the item leaves the list
        command(v, "Delete");
        // Delete asks first; after Yes the item leaves the items screen.
        popup(v, "Confirmation", "Yes");
        assertTrue(waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return RssItemsScreen.getInstance().findItem(longItem) == null;
            }
        }));
    }

    /**
     * Finds the attachment entry whose data is an RssResource. For an image it also has to match
     * whether the picture is loaded, and for audio any audio resource counts; the wait fails after
     * 8 s.
     */
    static ImageItem attachment(final DisplayRssItem v, final boolean image, final boolean loaded) throws Exception {
        final ImageItem[] r = new ImageItem[1];
        assertTrue(text(v), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                synchronized (v.widgets) {
                    for (int i = 0; i < v.widgets.size(); i++) {
                        Object w = v.widgets.elementAt(i);
                        if (w instanceof ImageItem && ((ImageItem) w).data instanceof RssResource) {
                            RssResource res = (RssResource) ((ImageItem) w).data;
                            if (image ? res.isImage() && (((ImageItem) w).image != null) == loaded : res.isAudio()) {
                                r[0] = (ImageItem) w;
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }));
        return r[0];
    }

    @Test
    public void d_pictureMediaClipAndShare() throws Exception {
        DisplayRssItem v = read(openChannelItem("Local news", "Harbour reopens"), "The harbour is open again.");
        // Get picture: 15:37, the stand-in fetches the enclosure; the picture replaces the entry
        ImageItem picture = attachment(v, true, false);
        v.activateItem(picture);
        attachment(v, true, true);
        assertTrue(requested.contains("/pic.png"));

        // Play media clip: the actions offered; MicroEmulator names no protocols for audio, so no "Play"
        ImageItem clip = attachment(v, false, false);
        v.activateItem(clip);
        // The attachment popup names the clip's URL; Cancel closes it without playing.
        String msg = popup(v, "Attachment", "Cancel");
        assertTrue(msg, msg.indexOf(base + "/clip.wav") >= 0);
        // "Play" (as the menu runs it) opens the player, which fetches the clip over HTTP
        MenuCommand play = (MenuCommand) field(v, "playAction");
        play.data = clip.data;
        v.commandAction(play, BaseScreen.canvas);
        waitCurrent(PlayerScreen.class);
        final PlayerScreen player = (PlayerScreen) current();
        // The player asks before fetching; after Yes it downloads the clip over HTTP and shows its
        // byte size once it has stopped.
        popup(player, "Reminder", "Yes");
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return String.valueOf(clipLength).equals(player.sizeField.displayText) && !player.running;
            }
        }));
        assertTrue(requested.contains("/clip.wav"));
        player.goBack();
        // a clip that cannot be fetched is reported
        PlayerScreen bad = new PlayerScreen(base + "/gone.wav", "audio/x-wav");
        bad.show();
        popup(bad, "Reminder", "Yes");
        assertEquals("Cannot play this audio clip.", popup(bad, "Error", "OK"));
        bad.goBack();
        waitCurrent(DisplayRssItem.class);

        // Share: the item goes to the email component's compose form
        command(v, "Share");
        waitCurrent(ComposeEmailForm.class);
        assertTrue(text((SmartView) current()), text((SmartView) current()).indexOf("The harbour is open again.") >= 0);
        current().goBack();
    }

    @Test
    public void e_categoriesNextPreviousAndSubscribe() throws Exception {
        final CategoryScreen cats = CategoryScreen.getInstance();
        cats.show();
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                // The two categories may arrive in either order, so the one titled Many is swapped
                // into place before the checks.
                return cats.widgets.size() == 2;
            }
        }));
        RssCategory many = (RssCategory) cats.widgets.elementAt(0);
        RssCategory tech = (RssCategory) cats.widgets.elementAt(1);
        if (!"Many".equals(many.getString((byte) 0))) {
            RssCategory t = many;
            many = tech;
            tech = t;
        }
        // The suffix counts the category's feeds: 103 written to the categories file.
        assertEquals("(103)", many.getSuffixLabel());
        final CategoryChannelList list = CategoryChannelList.getInstance();
        cats.onItemSelected(many);
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                // The first page holds 100 feeds and offers Next 100 but not Previous 100; the
                // next page holds the remaining 3, starting with feed 100 because the numbering
                // starts at 0.
                return list.matchingItems.size() == 100;
            }
        }));
        assertTrue(hasCommand(list, "Next 100") && !hasCommand(list, "Previous 100"));
        command(list, "Next 100");
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return list.matchingItems.size() == 3;
            }
        }));
        assertEquals("Many 100", ((RssFeed) list.matchingItems.elementAt(0)).getString((byte) 0));
        command(list, "Previous 100");
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return list.matchingItems.size() == 100;
            }
        }));
        list.goBack();

        cats.onItemSelected(tech);
        // The Tech feed is selected by setting selectedIndex to its widget index, so that
        // Subscribe acts on it.
        list.selectedIndex = list.widgets.indexOf(channel(list, "Tech"));
        command(list, "Subscribe");
        String msg = popup(current(), "RSS Feed Subscription", "OK");
        assertTrue(msg, msg.indexOf("Subscribed to") >= 0);
        assertTrue(rss.getSubscriptions(USER).toString(), rss.getSubscriptions(USER).contains(base + "/tech.xml"));
        channel(RssChannelList.getInstance(), "Tech");
        list.goBack();
        cats.goBack();
    }

    @Test
    public void f_subscribeErrors() throws Exception {
        RssChannelList list = RssChannelList.getInstance();
        list.show();
        // Text that is not a URL fails before any server call and raises the Error popup; the
        // cases below go through the subscription popup.
        list.accept("no url");
        assertTrue(popup(list, "Error", "OK").startsWith("Invalid URL"));
        // Cases: a scheme other than http, a path the feed server answers with 404, a body that is
        // not a feed, and a feed already subscribed in step a.
        String[][] cases = {{"ftp://127.0.0.1/feed", "Invalid URL"}, {base + "/missing.xml", "No feed found"},
                {base + "/bad.xml", "Feed parsing error"}, {base + "/news.xml", "already in your list"}};
        for (int i = 0; i < cases.length; i++) {
            list.accept(cases[i][0]);
            String msg = popup(list, "RSS Feed Subscription", "OK");
            assertTrue(msg, msg.indexOf(cases[i][1]) >= 0);
        }
        // None of the failed cases was added: only the news and Tech feeds are subscribed.
        assertEquals(2, rss.getSubscriptions(USER).size());
    }

    @Test
    public void g_linkInTextOffersSubscribe() throws Exception {
        serve("/links.xml", "text/xml", feed("Links", ""));
        DisplayRssItem v = read(openChannelItem("Local news", "Harbour reopens"), "The harbour is open again.");
        // A link in the text that points at a feed offers Subscribe among its actions.
        v.handleLink(base + "/links.xml");
        popup(v, "Select an action", "Subscribe");
        assertTrue(popup(current(), "RSS Feed Subscription", "OK").indexOf("Subscribed to") >= 0);
        assertTrue(rss.getSubscriptions(USER).contains(base + "/links.xml"));
        v.goBack();
    }

    @Test
    public void h_pushedUpdateFetchesTheNewItems() throws Exception {
        final RssFeed news = channel(RssChannelList.getInstance(), "Local news");
        // The channel's int 0 from before the update; it has to grow once the new item arrives.
        final int before = news.getInt((byte) 0);
        news(harbour() + item("n9", "Pushed item", "/pushed", "Fresh.", ""));
        rss.poll();
        assertTrue("newest " + news.getInt((byte) 0), waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return news.getInt((byte) 0) > before;
            }
        }));
        openChannelItem("Local news", "Pushed item");
    }

    @Test
    public void i_settingsAndDeleteAfterRead() throws Exception {
        RssSettingsForm form = new RssSettingsForm();
        // The form's fields are private, so reflection checks the box and sets the count before
        // Save.
        form.show();
        ((CheckBoxItem) field(form, "deleteAfterReadField")).checked = true;
        ((TextItem) field(form, "maxItemsField")).value = "7";
        command(form, "Save");
        // Save updates the static settings on RssChannelList and stores the delete-after-read flag
        // as "1".
        assertTrue(RssChannelList.deleteAfterRead);
        assertEquals(7, RssChannelList.maxItemsPerChannel);
        assertEquals("1", ConfigStore.loadConfigOrDefault(RssChannelList.DELETE_AFTER_READ_KEY, "0"));

        final RssItem pushed = openChannelItem("Local news", "Pushed item");
        // With delete-after-read on, going back from the reader removes the item just read.
        read(pushed, "Fresh.").goBack();
        assertTrue(waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return RssItemsScreen.getInstance().findItem(pushed) == null;
            }
        }));
        // The flag is static and shared, so it is turned off again before the next step.
        RssChannelList.deleteAfterRead = false;
    }

    @Test
    public void j_myChannelsRefreshUpdateAllAndDelete() throws Exception {
        final RssChannelList list = RssChannelList.getInstance();
        list.show();
        command(list, "Refresh list");
        assertEquals(rss.getSubscriptions(USER).size(), list.widgets.size());

        news(harbour() + item("n10", "Updated item", "/upd", "Update all found me.", ""));
        // Update all fetches every channel, so the new n10 item can be opened afterwards.
        command(list, "Update all");
        assertEquals("All channels updated.", popup(list, "Information", "OK"));
        openChannelItem("Local news", "Updated item");
        list.show();

        command(list, "Delete");
        // The canvas works out its shown commands only when it paints, so each poll paints and
        // then compares its private list with the delete mode's menu, which must include Select
        // all.
        assertTrue("the canvas shows the delete mode's commands once painted", waitFor(5000, new Harness.Cond() {
            public boolean ok() throws Exception {
                paintCanvas();
                Vector shown = (Vector) declaredField(ScreenCanvas.class, "shownCommands").get(BaseScreen.canvas);
                Vector want = list.getMenuCommands();
                return want != null && shown.size() == want.size() && shown.contains(list.selectAllCmd);
            }
        }));
        command(list, "Select all");
        command(list, "Delete");
        popup(list, "Confirmation", "Yes");
        assertTrue(waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return list.widgets.isEmpty() && rss.getSubscriptions(USER).isEmpty();
            }
        }));
    }
}
