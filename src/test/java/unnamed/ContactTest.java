/*
 * Tests the contact part of the MIDlet: the personal contact book kept on the server, phone-book
 * import, friends with requests, presence and profiles, friend search with paging and criteria,
 * the contact hub and help screens. Setup writes a temporary phone book, registers the SMS
 * connector, creates the users and Bob's friend request on the server, installs a recorder for
 * platformRequest, and only then logs Alice in. Tests run in name order (a_ to k_) and build on
 * each other: a_ imports Ann, whom c_ calls, and e_ accepts the request set up in start. Results
 * are checked on both sides, the phone's screens and the server's services.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;

import Main.MORANGE;
import standin.ContactBookService;
import standin.PimSyncService;
import standin.Packet;
import standin.FriendService;
import standin.Server;
import standin.SmsConnector;

/** The Contact component: contact book (17/9), phone-book import, friends (14), search, profile, help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactTest {
    /**
     * Alice runs the MIDlet; Bob and Carol exist only as server accounts.
     */
    static final String ALICE = "alice@mail.example";
    static final String BOB = "bob@mail.example";
    static final String CAROL = "carol@mail.example";
    static MORANGE m;
    static Server server;
    static FriendService friends;
    static ContactBookService book;
    /**
     * Filled by the platformRequest proxy and read in c_; never cleared, so checks use contains.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // The phone book the import in a_ reads, deleted when the JVM exits.
        File pb = File.createTempFile("phonebook", ".txt");
        pb.deleteOnExit();
        FileOutputStream out = new FileOutputStream(pb);
        // One line per entry, separated by ";": name, mobile, email, then a fourth number. Ben has
        // no email, and his fourth value comes back as field 5, the office number.
        out.write("Ann Example;+15550100;ann@mail.example\nBen Example;+15550101;;+15550111\n".getBytes("UTF-8"));
        out.close();
        System.setProperty("microedition.pim.version", "1.0");
        // Both properties are set before the MIDlet boots.
        System.setProperty("morange.phonebook", pb.getPath());
        // Registered before boot; c_ then reads sent messages back through SmsConnector.sent().
        new SmsConnector().registerImplementation(null);
        server = Harness.server();
        friends = (FriendService) server.getService(FriendService.TYPE);
        // The contact book is a handler under the PIM sync service, reached with handler number 9.
        book = (ContactBookService) ((PimSyncService) server.getService(ContactBookService.TYPE)).getHandler(9);
        server.createUser(ALICE, "secret");
        server.createUser(BOB, "pw");
        server.createUser(CAROL, "pw");
        // bob (played through the server) asks alice to be his friend before she logs in; bob has a profile
        friends.setProfile(BOB, 4, "Bobby");
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // A 16x12 PNG; e_ checks the width 16 after it is loaded.
        friends.setPicture(BOB, png.toByteArray());
        // Bob's request is sent before Alice logs in, so she receives it with her login and it is
        // waiting in e_.
        assertTrue(friends.addFriend(BOB, ALICE));
        Harness.boot();
        // Done after boot and before login so every platformRequest the MIDlet makes goes through
        // the proxy.
        recordPlatformRequests();
        m = Harness.startLoggedIn(ALICE, "secret");
    }

    /** Keeps the URLs the MIDlet hands to platformRequest (tel: for calls). */
    static void recordPlatformRequests() throws Exception {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        // The emulator context is private in Common, so it is swapped by reflection.
        final EmulatorContext real = (EmulatorContext) f.get(Harness.common);
        f.set(Harness.common, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
                new Class[]{EmulatorContext.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            // Only the URL is kept and FALSE returned; the request is not passed
                            // on.
                            requests.addElement(args[0]);
                            return Boolean.FALSE;
                        }
                        // Every other method is forwarded unchanged to the original context.
                        return method.invoke(real, args);
                    }
                }));
    }

    /**
     * Walks up the superclass chain until the field is found.
     */
    static Object get(Object o, String name) throws Exception {
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    /** Answers Yes to the screen's question once the screen is the one on display. */
    static void yes(final BaseScreen screen, String title) throws Exception {
        // The dialog may be set up on a screen before that screen is on display.
        Harness.waitForMenu(screen, title, 5000);
        waitTrue("on display", new Harness.Cond() {
            public boolean ok() {
                return BaseScreen.canvas.currentScreen == screen;
            }
        });
        // Key -5 picks Yes in the dialog.
        Harness.key(-5);
    }

    static void waitTrue(String what, Harness.Cond c) throws Exception {
        // Every wait in this class allows 10 seconds, with the label as the failure message.
        assertTrue(what, Harness.waitFor(10000, c));
    }

    static Contact findContact(final String name) {
        Vector items = ContactsScreen.getInstance().widgets;
        for (int i = 0; i < items.size(); i++) {
            Contact c = (Contact) items.elementAt(i);
            // Field 2 of a contact is the name, the key used throughout to find contacts.
            if (name.equals(c.getString((byte) 2))) {
                return c;
            }
        }
        return null;
    }

    static Friend findFriend(String id) {
        Vector items = FriendsScreen.getInstance().widgets;
        for (int i = 0; i < items.size(); i++) {
            Friend f = (Friend) items.elementAt(i);
            // Field 0 of a friend is the login id.
            if (id.equals(f.getString((byte) 0))) {
                return f;
            }
        }
        return null;
    }

    /**
     * Finds the server-side contact whose field 3 is the name and returns its given field; b_
     * reads the mobile as field 4.
     */
    static String serverContactField(String name, int field) {
        Vector uids = book.getContacts(ALICE);
        for (int i = 0; i < uids.size(); i++) {
            String uid = (String) uids.elementAt(i);
            if (name.equals(book.getField(ALICE, uid, 3))) {
                return book.getField(ALICE, uid, field);
            }
        }
        return null;
    }

    /**
     * The server uid of the named contact, or null once it is deleted.
     */
    static String serverUid(String name) {
        Vector uids = book.getContacts(ALICE);
        for (int i = 0; i < uids.size(); i++) {
            if (name.equals(book.getField(ALICE, (String) uids.elementAt(i), 3))) {
                return (String) uids.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void a_importAskedOnFirstOpenThenRecommend() throws Exception {
        final ContactsScreen cs = ContactsScreen.getInstance();
        cs.show();
        // The first open of the contact list asks whether to import the phone book.
        yes(cs, "Confirmation");
        // The flag is stored at once, which is what keeps the question from being asked again.
        assertEquals("1", ConfigStore.loadConfig("CNTC_ASKED_FOR_IMPORT"));
        waitTrue("phone book imported", new Harness.Cond() {
            public boolean ok() {
                return findContact("Ann Example") != null && findContact("Ben Example") != null;
            }
        });
        Contact ben = findContact("Ben Example");
        assertEquals("+15550101", ben.getString((byte) 3));
        // The fourth phone-book value for Ben.
        assertEquals("+15550111", ben.getString((byte) 5)); // office
        // then: "Recommend Morange to all friends in your contact list?" Yes → 14:34 with every contact
        yes(cs, "Information");
        waitTrue("recommendation recorded", new Harness.Cond() {
            public boolean ok() {
                // The server records one line per contact: owner, name, email and number.
                return friends.getRecommendations().contains(ALICE + ": Ann Example, ann@mail.example, +15550100");
            }
        });
        // the question is not asked again
        cs.clearMenu();
        cs.goBack();
        cs.show();
        Thread.sleep(300);
        // Either no dialog at all or one that is not the import question passes.
        assertTrue(cs.menu == null || !"Confirmation".equals(cs.menu.title));
    }

    @Test
    public void b_newEditDeleteContact() throws Exception {
        ContactEditor ed = new ContactEditor();
        ed.edit(null);
        // Saving with no fields filled shows a Reminder and stores nothing.
        ed.handleCommand(SmartView.saveCommand); // nothing entered
        Harness.waitForMenu(ed, "Reminder", 3000);
        ed.clearMenu();
        ((TextItem) get(ed, "nameField")).setValue("Carl New");
        ((TextItem) get(ed, "mobileField")).setValue("+15550200");
        ed.handleCommand(SmartView.saveCommand);
        waitTrue("stored on the server and uid back", new Harness.Cond() {
            public boolean ok() {
                Contact c = findContact("Carl New");
                // The contact's field 0 must equal the uid the server assigned, showing the uid
                // was sent back to the phone.
                return c != null && serverUid("Carl New") != null && serverUid("Carl New").equals(c.getString((byte) 0));
            }
        });
        final Contact carl = findContact("Carl New");
        ed = new ContactEditor();
        ed.edit(carl);
        // The editor is filled from the stored contact.
        assertEquals("+15550200", ((TextItem) get(ed, "mobileField")).value);
        ((TextItem) get(ed, "mobileField")).setValue("+15550299");
        ed.handleCommand(SmartView.saveCommand);
        waitTrue("edit sent", new Harness.Cond() {
            public boolean ok() {
                return "+15550299".equals(serverContactField("Carl New", 4));
            }
        });
        // An edit must update the existing contact, not add a second one named "Carl New".
        assertEquals(1, count("Carl New"));

        ContactScreen.open(carl);
        ContactScreen cv = ContactScreen.instance;
        // Delete asks for confirmation before removing the contact.
        cv.handleCommand(cv.deleteCommand);
        yes(cv, "Confirmation");
        waitTrue("deleted here and on the server", new Harness.Cond() {
            public boolean ok() {
                // Both the phone list and the server must drop it.
                return findContact("Carl New") == null && serverUid("Carl New") == null;
            }
        });
    }

    /**
     * Counts list entries with this name; used to catch a duplicate made by an edit.
     */
    static int count(String name) {
        int n = 0;
        Vector items = ContactsScreen.getInstance().widgets;
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(((Contact) items.elementAt(i)).getString((byte) 2))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void c_viewContactCallSmsEmail() throws Exception {
        ContactScreen.open(findContact("Ann Example"));
        final ContactScreen cv = ContactScreen.instance;
        // Call mobile: MoTalk is loaded, so it offers MoTalk / Direct Call
        cv.activateItem(cv.callMobileItem);
        Harness.waitForMenu(cv, "Select an action", 3000);
        cv.clearMenu();
        // Direct Call goes through platformRequest with a tel: URL, which the proxy records.
        cv.handleCommand(cv.directCallCommand);
        waitTrue("tel: requested", new Harness.Cond() {
            public boolean ok() {
                return requests.contains("tel:+15550100");
            }
        });
        // Send SMS: text box, then through the sms: connection
        SmsConnector.clear();
        cv.activateItem(cv.sendSmsItem);
        // accept gives the text as if typed into the SMS box.
        cv.accept("Hi Ann");
        Harness.waitForMenu(cv, "Information", 5000);
        assertEquals(1, SmsConnector.sent().size());
        assertEquals("+15550100", ((SmsConnector.Sms) SmsConnector.sent().get(0)).number);
        assertEquals("Hi Ann", ((SmsConnector.Sms) SmsConnector.sent().get(0)).text);
        cv.clearMenu();
        // Write email: the compose form opens addressed to the contact
        cv.activateItem(cv.emailItem);
        waitTrue("compose form", new Harness.Cond() {
            public boolean ok() {
                return BaseScreen.canvas.currentScreen instanceof ComposeEmailForm;
            }
        });
        // The compose form's "to" field contains Ann's email from the phone book.
        assertTrue(((TextItem) get(BaseScreen.canvas.currentScreen, "toField")).value.indexOf("ann@mail.example") >= 0);
        BaseScreen.canvas.currentScreen.goBack();
    }

    @Test
    public void d_contactBookComesBackAfterLogin() throws Exception {
        // The contact is added on the server only, so it can reach the phone only through the book
        // sent at login.
        book.addContact(ALICE, "Dora Stored", "dora@mail.example", "+15550300");
        m.disconnect();
        waitTrue("offline", new Harness.Cond() {
            public boolean ok() {
                // Waits for the network to go idle so loginSaved starts a new session rather than
                // joining the old one.
                return m.networkManager.isIdle();
            }
        });
        // Logs in again with the stored credentials.
        m.loginSaved();
        waitTrue("book sent after login", new Harness.Cond() {
            public boolean ok() {
                Contact c = findContact("Dora Stored");
                // The number must arrive too, not only the name.
                return c != null && "+15550300".equals(c.getString((byte) 3));
            }
        });
    }

    @Test
    public void e_approveRequestAndProfileWithPicture() throws Exception {
        final FriendsScreen fs = FriendsScreen.getInstance();
        waitTrue("bob's request listed", new Harness.Cond() {
            public boolean ok() {
                return findFriend(BOB) != null;
            }
        });
        Friend bob = findFriend(BOB);
        // Bit 1 of field 1 is clear for a request not yet approved.
        assertEquals(0, bob.getByte((byte) 1) & 1); // not yet approved
        assertEquals("Bobby", bob.getFullName());
        FriendScreen.openFriend(bob, true);
        final FriendScreen fv = FriendScreen.instance;
        // The add-friend item appears only for a friend not yet approved.
        assertNotNull(fv.addFriendItem);
        fv.activateItem(fv.addFriendItem);
        yes(fv, "Confirmation");
        waitTrue("approved on the server", new Harness.Cond() {
            public boolean ok() {
                // In the server's friend map TRUE marks an approved friendship; FALSE marks a
                // request still waiting, as f_ checks.
                return Boolean.TRUE.equals(friends.friends(ALICE).get(BOB));
            }
        });
        // picture: "Get picture" → 14:28 → shown
        assertNotNull(fv.pictureItem);
        // Item text 1 is the nickname value, taken from Bob's profile field 4.
        assertEquals("Bobby", fv.nicknameItem.getTextAt(1));
        fv.activateItem(fv.pictureItem);
        // updates repopulate the screen (its picture item is null meanwhile): the picture shows in whichever item it holds
        final ImageItem[] shown = new ImageItem[1];
        waitTrue("picture loaded", new Harness.Cond() {
            public boolean ok() {
                ImageItem item = fv.pictureItem;
                // The item is kept as soon as it has an image, since a later poll may find the
                // field null while the screen is rebuilt.
                if (item != null && item.sourceImage != null) {
                    shown[0] = item;
                }
                return shown[0] != null;
            }
        });
        assertEquals(16, shown[0].sourceImage.getWidth());
        fv.goBack();
    }

    @Test
    public void f_addFriendByIdPresenceAndDelete() throws Exception {
        final FriendsScreen fs = FriendsScreen.getInstance();
        // unknown ID: answered, and the new entry goes away again
        fs.accept("nobody");
        waitTrue("unknown ID dropped", new Harness.Cond() {
            public boolean ok() {
                return findFriend("nobody@mail.example") == null;
            }
        });
        // Nothing is stored on the server for an unknown id.
        assertTrue(friends.friends(ALICE).get("nobody@mail.example") == null);
        fs.accept("carol");
        waitTrue("carol asked", new Harness.Cond() {
            public boolean ok() {
                // Carol's map holds FALSE for Alice, a request waiting for her answer.
                return Boolean.FALSE.equals(friends.friends(CAROL).get(ALICE)) && findFriend(CAROL) != null;
            }
        });
        assertFalse(findFriend(CAROL).isOnline());
        // carol logs in (a plain client login): alice sees her online
        Socket carol = login(CAROL, "pw");
        try {
            waitTrue("carol online", new Harness.Cond() {
                public boolean ok() {
                    return findFriend(CAROL) != null && findFriend(CAROL).isOnline();
                }
            });
        } finally {
            // Closing the socket ends Carol's session even if the wait fails.
            carol.close();
        }
        FriendScreen.openFriend(findFriend(CAROL), true);
        FriendScreen fv = FriendScreen.instance;
        fv.handleCommand(fv.deleteCommand);
        yes(fv, "Confirmation");
        // Deleting removes the entry on both users' sides of the server.
        waitTrue("deleted on both sides", new Harness.Cond() {
            public boolean ok() {
                return findFriend(CAROL) == null && friends.friends(ALICE).get(CAROL) == null
                        && friends.friends(CAROL).get(ALICE) == null;
            }
        });
    }

    /** Logs a user in over the socket as the client does (plain password). */
    static Socket login(String user, String pw) throws Exception {
        // Connects to the server port used by the client.
        Socket s = new Socket("127.0.0.1", 4018);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The login body is 128 bytes: the password from offset 0, the byte 2 at offset 19 and the
        // user id from offset 24.
        byte[] body = new byte[128];
        byte[] p = pw.getBytes("UTF-8");
        System.arraycopy(p, 0, body, 0, p.length);
        body[19] = 2;
        byte[] u = user.getBytes("UTF-8");
        System.arraycopy(u, 0, body, 24, u.length);
        // The length counts the three header ints after it plus the body: 12 + 128 = 140.
        out.writeInt(140);
        out.writeInt(Packet.CONTROL);
        out.writeInt(Packet.LOGIN);
        out.writeInt(0);
        out.write(body);
        out.flush();
        // The reply is read into a 36-byte buffer and discarded; the open socket is what keeps
        // Carol logged in.
        s.getInputStream().read(new byte[36]);
        return s;
    }

    @Test
    public void g_searchWithPagingAndCriteria() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Ids pal00 to pal09, then pal10 and pal11, so their order by id also runs 0 to 11.
            String name = "pal" + (i < 10 ? "0" : "") + i + "@mail.example";
            server.createUser(name, "pw");
            friends.setProfile(name, 4, "Pal " + i);
        }
        // pal03 is the only one with field 6 set, which the gender choice at index 1 later matches
        // alone.
        friends.setProfile("pal03@mail.example", 6, "1");
        FriendSearchForm form = new FriendSearchForm();
        form.show();
        ((TextItem) get(form, "nicknameField")).setValue("pal");
        form.handleCommand((Command) get(form, "searchCommand"));
        final Harness.Cond[] page = new Harness.Cond[1];
        waitTrue("first page", new Harness.Cond() {
            public boolean ok() {
                // The first page holds 10 of the 12 hits.
                return SearchResultsPage.instance != null && SearchResultsPage.instance.widgets.size() == 10;
            }
        });
        final SearchResultsPage sp = SearchResultsPage.instance;
        assertEquals(12, SearchResultsPage.searchState.totalHits);
        Vector cmds = sp.getCommands();
        // On the first page only a Next command is offered, no Previous.
        assertTrue(cmds.contains(get(sp, "nextCommand")));
        assertFalse(cmds.contains(get(sp, "previousCommand")));
        sp.handleCommand((Command) get(sp, "nextCommand"));
        waitTrue("second page", new Harness.Cond() {
            public boolean ok() {
                // The second page holds the remaining 12 - 10 = 2 hits.
                return sp.widgets.size() == 2;
            }
        });
        // The second page starts with the eleventh hit, pal10.
        assertEquals("Pal 10", ((Friend) sp.widgets.elementAt(0)).getFullName());
        sp.handleCommand((Command) get(sp, "previousCommand"));
        waitTrue("back to the first page", new Harness.Cond() {
            public boolean ok() {
                return sp.widgets.size() == 10;
            }
        });
        // Add as friend from the results
        sp.selectItem((Friend) sp.widgets.elementAt(0));
        sp.handleCommand((Command) get(sp, "addFriendCommand"));
        waitTrue("pal00 added", new Harness.Cond() {
            public boolean ok() {
                // Adding from the search results gives an approved friendship (TRUE) in Alice's
                // map.
                return Boolean.TRUE.equals(friends.friends(ALICE).get("pal00@mail.example"));
            }
        });
        sp.goBack();
        // criteria: female only
        ((OptionList) get(form, "genderChoice")).selectedIndex = 1;
        form.handleCommand((Command) get(form, "searchCommand"));
        waitTrue("one female pal", new Harness.Cond() {
            public boolean ok() {
                SearchResultsPage p = SearchResultsPage.instance;
                return p != null && SearchResultsPage.searchState.totalHits == 1 && p.widgets.size() == 1
                        && "pal03@mail.example".equals(((Friend) p.widgets.elementAt(0)).getString((byte) 0));
            }
        });
        SearchResultsPage.instance.goBack();
    }

    @Test
    public void h_hubMyProfileAndHelp() throws Exception {
        ContactRootScreen hub = ContactRootScreen.getInstance();
        hub.show();
        // Four entries, checked by position.
        assertEquals(4, hub.widgets.size());
        assertEquals("Contacts", ((MenuEntry) hub.widgets.elementAt(0)).getTextAt(0));
        assertEquals("Friends", ((MenuEntry) hub.widgets.elementAt(1)).getTextAt(0));
        assertEquals("Search for friends", ((MenuEntry) hub.widgets.elementAt(2)).getTextAt(0));
        MenuEntry profile = (MenuEntry) hub.widgets.elementAt(3);
        assertEquals("My Profile", profile.getTextAt(0));
        // Selecting My Profile opens the friend screen on Alice's own entry.
        profile.onSelect();
        waitTrue("own profile", new Harness.Cond() {
            public boolean ok() {
                return FriendScreen.instance != null && ALICE.equals(FriendScreen.instance.friend.getString((byte) 0));
            }
        });
        // The own profile has no delete command.
        assertNull(FriendScreen.instance.deleteCommand);
        FriendScreen.instance.goBack();

        ContactsScreen cs = ContactsScreen.getInstance();
        cs.handleCommand((Command) get(cs, "helpCommand"));
        assertHelp("Contacts is your personal contact book.");
        FriendsScreen fs = FriendsScreen.getInstance();
        fs.handleCommand((Command) get(fs, "helpCommand"));
        assertHelp("Friends are other Morange users.");
    }

    @Test
    public void i_addFriendByAFullAddressAtAnotherDomain() throws Exception {
        server.createUser("dan@other.example", "pw");
        // A full address at another domain is used as given, not expanded with Alice's domain.
        FriendsScreen.getInstance().accept("dan@other.example");
        waitTrue("dan asked", new Harness.Cond() {
            public boolean ok() {
                return Boolean.FALSE.equals(friends.friends("dan@other.example").get(ALICE));
            }
        });
    }

    @Test
    public void j_searchWithOnlyAMinimumAgeAfterASearchWithAMaximum() throws Exception {
        // Seconds, matching the birth times stored below.
        long now = System.currentTimeMillis() / 1000L;
        String[] names = {"eld1@mail.example", "eld2@mail.example"};
        int[] ages = {30, 110};
        for (int i = 0; i < 2; i++) {
            server.createUser(names[i], "pw");
            friends.setProfile(names[i], 4, "Eld " + i);
            // Field 8 is the birth time, ages[i] years before now with an average year of 31556952
            // seconds: 30 and 110 years.
            friends.setProfile(names[i], 8, String.valueOf(now - ages[i] * 31556952L));
        }
        // An age range of 14 to 100 finds only the 30-year-old.
        search("14-100", 1);
        // the results left without Back (as "#" leaves them for a new message), then a search with a minimum age only
        m.navigator.show();
        // A minimum of 20 with no maximum must find both users, including the 110-year-old.
        search("20", 2);
        SearchResultsPage.instance.goBack();
    }

    /** Searches the "Eld" users with the age typed in and waits for that many hits. */
    static void search(String age, final int hits) throws Exception {
        FriendSearchForm form = new FriendSearchForm();
        form.show();
        ((TextItem) get(form, "nicknameField")).setValue("Eld");
        ((TextItem) get(form, "ageField")).setValue(age);
        form.handleCommand((Command) get(form, "searchCommand"));
        waitTrue(hits + " hits", new Harness.Cond() {
            public boolean ok() {
                SearchResultsPage p = SearchResultsPage.instance;
                // Both the total count and the widgets on the page must equal hits.
                return p != null && SearchResultsPage.searchState.totalHits == hits && p.widgets.size() == hits;
            }
        });
    }

    @Test
    public void k_strictNumberLosesOnlyItsOwnCountryCode() throws Exception {
        // The number is passed with strict set and own code "1"; the expected result is +7944123 →
        // +1944123.
        assertEquals("+1944123", RegionCodes.toInternational("+7944123", "1", true));
    }

    static void assertHelp(final String start) throws Exception {
        waitTrue("help " + start, new Harness.Cond() {
            public boolean ok() {
                Object s = BaseScreen.canvas.currentScreen;
                // The help screen's first text item must begin with the given start.
                return s instanceof ResourceTextScreen && ((SmartView) s).widgets.size() > 0
                        && ((PlainTextItem) ((SmartView) s).widgets.elementAt(0)).displayText.startsWith(start);
            }
        });
        // Goes back so the next check starts from the screen that opened the help.
        BaseScreen.canvas.currentScreen.goBack();
    }
}
