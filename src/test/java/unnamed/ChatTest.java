/*
 * Drives the chat part of the MIDlet end to end: Alice, logged in through the Harness, uses the
 * real screens (account list, add-account form, contact roster, chat screens, settings, history),
 * while the other users act directly on the server's chat and friend services and the test reads
 * their logs back. Screens are reached by calling their handlers and then polling with waitUntil,
 * because answers arrive asynchronously from the server. Private fields and commands are reached
 * by reflection through get. All tests share one MIDlet and one account list, so each test uses
 * account ids of its own, and the @After method logs every account out so the one-online-account
 * rule for Standard users holds for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import standin.ChatService;
import standin.FriendService;
import standin.Packet;
import standin.Wire;

/**
 * Chat: IM accounts, login, captcha, buddies, chat sessions, friend chat, history, settings, help. Alice (a Standard
 * user) runs MORANGE; the other users are played through the stand-in server's chat service.
 */
public class ChatTest {
    /**
     * Alice's login, and also the name under which she owns IM accounts on the chat service.
     */
    static final String ALICE = "alice@mail.example";
    /**
     * Account type passed to every chat-service call; server-side IM keys take the form "1:<id>"
     * from it, as in "1:alice3@msn".
     */
    static final int MSN = 1;
    /**
     * Shared by every test; set once in start and never restarted, so state left on screens
     * carries over between tests.
     */
    static MORANGE m;
    static ChatService im;

    @BeforeClass
    public static void start() throws Exception {
        // Starting logged in creates Alice on the server, so only the other three users are
        // created below.
        m = Harness.startLoggedIn(ALICE, "secret");
        // The service is fetched once and its calls run directly, outside the MIDlet, to play Bob,
        // Dave and Erin.
        im = (ChatService) Harness.server().getService(5);
        for (String u : new String[]{"bob@mail.example", "dave@mail.example", "erin@mail.example"}) {
            Harness.server().createUser(u, "secret");
        }
        // The account list is shown once here so later handleCommand and onItemSelected calls act
        // on a screen that is already built.
        ChatAccounts.getInstance().show();
    }

    /** Alice is a Standard user: one IM account online at a time, so each test logs hers out after it. */
    @After
    public void logoutAll() throws Exception {
        // The live widget list of the account screen, the same one account() searches.
        Vector items = ChatAccounts.getInstance().widgets;
        for (int i = 0; i < items.size(); i++) {
            ChatAccount a = (ChatAccount) items.elementAt(i);
            // Shortcut entries are not real accounts and are skipped; status 0 is what an account
            // shows once it is logged out.
            if (!(a instanceof ShortcutAccount) && a.status != 0) {
                ChatAccounts.getInstance().disconnect(a);
                // Waits until the server itself reports the account offline, so the next test's
                // login is not refused as a second online account.
                waitUntil(() -> !im.isOnline(MSN + ":" + a.header.getString((byte) 0)));
            }
        }
        // A dialog left open by a failed test would otherwise still be current and swallow the
        // next test's key presses.
        if (BaseScreen.canvas.currentScreen != null && BaseScreen.canvas.currentScreen.menu != null) {
            BaseScreen.canvas.currentScreen.dismissMenu();
        }
    }

    @Test
    public void accountListAddWrongPasswordAndDelete() throws Exception {
        // Bob owns bob1@msn with password pw2, so Alice's later attempt with "wrong" must fail at
        // the server.
        im.addAccount("bob@mail.example", MSN, "bob1@msn", "pw2");
        // A new account starts with status 0, whose status text is "Offline".
        ChatAccount mine = addAccount("alice1@msn", "pw1", "Registration succeeded!");
        assertEquals("Offline", mine.getStatusText());
        // an IM account of another user, with a wrong password: answered, not added
        addAccount("bob1@msn", "wrong", "Wrong username and/or password");
        // A failed add leaves no entry, so account() returns null rather than a half-made account.
        assertNull(account("bob1@msn"));
        // added elsewhere (on the server's list): "Refresh list" brings it
        im.addAccount(ALICE, MSN, "alice2@msn", "pw1");
        // The account is added only on the server's list, so it can appear on the phone only by
        // the list being fetched again.
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Refresh list"));
        waitUntil(() -> account("alice2@msn") != null);
        // delete: the marking mode, its commands on the canvas at once; the account marked and the delete confirmed
        ChatAccounts list = ChatAccounts.getInstance();
        list.show();
        // The first delete command enters marking mode rather than deleting anything.
        list.commandAction(list.deleteCmd, BaseScreen.canvas);
        // The canvas collects its shown commands while painting, so the check on shownCommands is
        // only meaningful after a paint.
        paintCanvas();
        assertTrue(((Vector) get(BaseScreen.canvas, "shownCommands")).contains(list.selectAllCmd));
        account("alice2@msn").setChecked(true);
        // The second delete command, with an account checked, asks for confirmation before
        // removing it.
        list.commandAction(list.deleteCmd, BaseScreen.canvas);
        Harness.waitForMenu(list, "Confirmation", 3000);
        // Key -5 answers the confirmation with Yes, as ContactTest's yes helper also uses it.
        Harness.key(-5);
        waitUntil(() -> account("alice2@msn") == null);
        // gone on the server too, so the next list doesn't bring it back
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Refresh list"));
        // Nothing on screen changes if the deletion held, so a fixed pause stands in for a wait
        // condition before checking absence.
        Thread.sleep(500);
        assertNull(account("alice2@msn"));
        // NO_PASSWORD from the server proves the account was deleted there and not only hidden on
        // the phone.
        assertEquals(ChatService.NO_PASSWORD, im.login(ALICE, MSN, "alice2@msn"));
    }

    @Test
    public void loginLogoutOneAccountForStandardUsersAndDisconnectedElsewhere() throws Exception {
        // Two accounts are needed so the second can be refused while the first stays online.
        ChatAccount a = addAccount("alice3@msn", "pw1", "Registration succeeded!");
        ChatAccount b = addAccount("alice4@msn", "pw1", "Registration succeeded!");
        // Waits for status 2, which login() treats as online.
        login(a);
        assertEquals("Online", a.getStatusText());
        // "Refresh list" keeps the logged-in account as it is
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Refresh list"));
        Thread.sleep(500);
        // assertSame, not assertEquals: the refresh must keep the same object, or its online
        // status would be lost.
        assertSame(a, account("alice3@msn"));
        assertEquals("Online", a.getStatusText());
        // a Standard user can't have a second account online
        ChatRootScreen root = ChatRootScreen.getInstance();
        // The root screen acts on whichever account is selected, so selectChat decides which one
        // the login command targets.
        root.selectChat(b);
        // The command field is private, so it is read by reflection and handed to the handler as
        // if picked from the menu.
        root.handleCommand((Command) get(root, "loginCommand"));
        Harness.waitForMenu(root, "Reminder", 3000);
        assertTrue(root.menu.message.startsWith("Only Premium users can "));
        root.dismissMenu();
        // The refusal happens on the phone, so the server never sees a login for alice4@msn.
        assertFalse(im.isOnline("1:alice4@msn"));
        // logout, confirmed
        root.selectChat(a);
        root.handleCommand((Command) get(root, "logoutCommand"));
        Harness.waitForMenu(root, "Confirmation", 3000);
        Harness.key(-5);
        // Both sides must agree: the server has dropped the session and the phone has reset the
        // status to 0.
        waitUntil(() -> !im.isOnline("1:alice3@msn") && a.status == 0);
        // the same IM account logged in from elsewhere (Dave knows its password) disconnects this one
        login(a);
        // Dave registers the same IM id with the correct password, so his login is a second
        // session for one account.
        im.addAccount("dave@mail.example", MSN, "alice3@msn", "pw1");
        assertEquals(ChatService.OK, im.login("dave@mail.example", MSN, "alice3@msn"));
        // Status 4 is the state whose text is "Disconnected by server.", reached without any
        // action by Alice.
        waitUntil(() -> a.status == 4);
        assertEquals("Disconnected by server.", a.getStatusText());
        // Dave is logged out so alice3@msn does not stay online for later tests.
        im.logout("dave@mail.example", MSN, "alice3@msn");
    }

    @Test
    public void captchaAfterWrongPassword() throws Exception {
        im.addAccount("erin@mail.example", MSN, "erin@msn", "pw5");
        // The failed attempt is what later makes the server ask for a code on this IM account.
        addAccount("erin@msn", "nope", "Wrong username and/or password");
        // With the right password the add succeeds, but the login that follows still needs the
        // code.
        ChatAccount a = addAccount("erin@msn", "pw5", "Registration succeeded!");
        // Selecting the account starts the login, which the server answers with NEED_CODE instead
        // of logging in.
        ChatAccounts.getInstance().onItemSelected(a);
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof LoginVerificationForm);
        LoginVerificationForm form = (LoginVerificationForm) BaseScreen.canvas.currentScreen;
        // errorCode keeps the server's answer, so the verification form can be told apart from a
        // plain login failure.
        assertEquals(ChatService.NEED_CODE, a.errorCode);
        waitUntil(() -> get(form, "imageItem") != null);
        // The code currently held by the server; after Refresh it must differ, proving a new
        // picture was fetched.
        String first = im.getCode(ALICE, MSN, "erin@msn");
        form.handleCommand((Command) get(form, "refreshCommand"));
        waitUntil(() -> !first.equals(im.getCode(ALICE, MSN, "erin@msn")));
        // a wrong code: asked again
        ((TextItem) get(form, "codeField")).setValue("0000");
        form.handleCommand((Command) get(form, "loginCommand"));
        // A new form instance, not the same one, is what shows the code was asked again.
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof LoginVerificationForm
                && BaseScreen.canvas.currentScreen != form);
        LoginVerificationForm again = (LoginVerificationForm) BaseScreen.canvas.currentScreen;
        waitUntil(() -> get(again, "imageItem") != null);
        assertFalse(im.isOnline("1:erin@msn"));
        ((TextItem) get(again, "codeField")).setValue(im.getCode(ALICE, MSN, "erin@msn"));
        again.handleCommand((Command) get(again, "loginCommand"));
        // Status 2, online, is reached only after the correct code.
        waitUntil(() -> a.status == 2);
        assertTrue(im.isOnline("1:erin@msn"));
    }

    @Test
    public void buddiesPresenceOfflineShownHiddenAddedDeleted() throws Exception {
        // Bob's own IM account, logged in on the server so he appears online once Alice adds him.
        im.addAccount("bob@mail.example", MSN, "bob5@msn", "pw2");
        im.login("bob@mail.example", MSN, "bob5@msn");
        ChatAccount a = addAccount("alice5@msn", "pw1", "Registration succeeded!");
        login(a);
        ChatRootScreen root = ChatRootScreen.getInstance();
        // addBuddy returns only after the contact appears in the roster's matching items.
        ChatContact bob = addBuddy(root, "bob5@msn");
        waitUntil(() -> bob.isOnline());
        ChatContact carol = addBuddy(root, "carol@msn");
        // carol@msn is not logged in on the server, so she is added as an offline buddy.
        assertFalse(carol.isOnline());
        // Bob goes offline: hidden (offline contacts are not shown)
        im.logout("bob@mail.example", MSN, "bob5@msn");
        // contact() searches only the shown items, so a null here means Bob was hidden, not
        // deleted.
        waitUntil(() -> contact(root, "bob5@msn") == null);
        // show offline contacts (confirmed): the roster comes with its offline buddies
        root.handleCommand((Command) get(root, "showOfflineCommand"));
        Harness.waitForMenu(root, "Confirmation", 3000);
        Harness.key(-5);
        waitUntil(() -> contact(root, "bob5@msn") != null && contact(root, "carol@msn") != null);
        // Hiding needs no confirmation, so the check right after the command is immediate.
        root.handleCommand((Command) get(root, "hideOfflineCommand"));
        assertNull(contact(root, "carol@msn"));
        // delete a buddy: off the roster on the server
        im.login("bob@mail.example", MSN, "bob5@msn");
        waitUntil(() -> contact(root, "bob5@msn") != null);
        // Bob is online again first so that he is shown and can be selected for deletion.
        root.deleteItem(contact(root, "bob5@msn"), true);
        // With offline contacts shown, a deleted Bob would still appear if the server kept him, so
        // his absence proves the server dropped him.
        root.handleCommand((Command) get(root, "showOfflineCommand"));
        Harness.key(-5);
        // Fixed pause: the expected result is an absence, which has no condition to wait for.
        Thread.sleep(500);
        assertNull(contact(root, "bob5@msn"));
        im.logout("bob@mail.example", MSN, "bob5@msn");
    }

    @Test
    public void chatSessionWriteReceiveSmileysSwitchAndEnd() throws Exception {
        im.addAccount("dave@mail.example", MSN, "dave6@msn", "pw4");
        im.login("dave@mail.example", MSN, "dave6@msn");
        // Number 6 gives this test its own alice6 and bob6 accounts.
        ChatScreen screen = chatWithBob(6);
        ChatRootScreen root = ChatRootScreen.getInstance();
        // write: a text box, then to Bob
        screen.handleCommand((Command) get(ChatScreen.class, "writeCommand"));
        // type() fills the text box that the write command opens and presses OK.
        type("hello :)");
        // The server's message log records lines as "<from key> -> <to key>: <text>".
        waitUntil(() -> im.getMessageLog().contains("1:alice6@msn -> 1:bob6@msn: hello :)"));
        // The text ":)" becomes an image widget in the chat, so only "hello " is searched as text.
        assertTrue(shows(screen, "hello ") && hasSmiley(screen));
        // receive
        assertTrue(im.send("bob@mail.example", MSN, "bob6@msn", "alice6@msn", "hi Alice"));
        waitUntil(() -> shows(screen, "hi Alice"));
        // smileys: the picker, then the chosen one is sent
        screen.handleCommand((Command) get(ChatScreen.class, "smileysCommand"));
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChoiceScreen);
        // A smiley item built by hand is passed to onResult, as the picker would return it on
        // selection.
        Vector chosen = new Vector();
        chosen.addElement(new SmileyItem(":D", null, 14, 0, 14, 14));
        screen.onResult(chosen);
        waitUntil(() -> im.getMessageLog().contains("1:alice6@msn -> 1:bob6@msn: :D"));
        // The chat screen is shown again after the picker, so later key presses go to it.
        screen.show();
        // a message from someone not in the list opens a second chat; right switches to it
        assertTrue(im.send("dave@mail.example", MSN, "dave6@msn", "alice6@msn", "it's Dave"));
        // Dave is not a buddy, yet his message still opens a second chat view.
        waitUntil(() -> root.viewCount() == 2);
        // The new chat opens without taking the display from Bob's chat.
        waitUntil(() -> BaseScreen.canvas.currentScreen == screen);
        // Key -4 is the right key, which moves to the next chat view.
        screen.handleKey(-4);
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatScreen && BaseScreen.canvas.currentScreen != screen);
        ChatScreen dave = (ChatScreen) BaseScreen.canvas.currentScreen;
        assertTrue(shows(dave, "it's Dave"));
        // end chat: the session closes, Bob's chat is shown
        endChat(dave);
        waitUntil(() -> root.viewCount() == 1 && BaseScreen.canvas.currentScreen == screen);
        // a message to a buddy who went offline is not delivered
        im.logout("bob@mail.example", MSN, "bob6@msn");
        // Sent from Alice's key on the server directly; the false result shows no delivery to an
        // offline buddy.
        assertFalse(im.send(ALICE, MSN, "alice6@msn", "bob6@msn", "anyone?"));
        endChat(screen);
        // Ending the last chat leaves no views open.
        waitUntil(() -> root.viewCount() == 0);
        im.logout("dave@mail.example", MSN, "dave6@msn");
    }

    @Test
    public void writingAfterTheAccountWasDisconnectedIsRefused() throws Exception {
        ChatAccount a = addAccount("alice7@msn", "pw1", "Registration succeeded!");
        login(a);
        ChatRootScreen root = ChatRootScreen.getInstance();
        root.onItemSelected(addBuddy(root, "xavier@msn"));
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatScreen);
        ChatScreen screen = (ChatScreen) BaseScreen.canvas.currentScreen;
        // A second session for Alice's IM account from Dave pushes hers off, as in the earlier
        // test.
        im.addAccount("dave@mail.example", MSN, "alice7@msn", "pw1");
        im.login("dave@mail.example", MSN, "alice7@msn");
        // Waits for status 4 before writing, so the refusal comes from the disconnect and not from
        // timing.
        waitUntil(() -> a.status == 4);
        screen.handleCommand((Command) get(ChatScreen.class, "writeCommand"));
        Harness.waitForMenu(screen, "Information", 3000);
        assertEquals("You are offline.", screen.menu.message);
        screen.dismissMenu();
        endChat(screen);
        im.logout("dave@mail.example", MSN, "alice7@msn");
    }

    @Test
    public void pictureGoesUpThroughTheServerAndItsUrlToTheBuddy() throws Exception {
        // The capture object must be of this class for the picture path below to be used.
        assertEquals("unnamed.bf", SnapshotSupport.createCapture().getClass().getName());
        ChatScreen screen = chatWithBob(8);
        // what the camera hands over: too big first, then a picture that goes
        screen.onPictureTaken(new byte[500001], Image.createImage(4, 4));
        Harness.waitForMenu(screen, "Reminder", 3000);
        screen.dismissMenu();
        // A small picture is uploaded to the server's media store, and Bob receives its URL as a
        // chat message.
        screen.onPictureTaken(new byte[]{1, 2, 3}, Image.createImage(4, 4));
        // Checks the log's last line, so an earlier unrelated message cannot satisfy the wait.
        waitUntil(() -> {
            Vector log = im.getMessageLog();
            return log.size() > 0 && ((String) log.lastElement()).startsWith("1:alice8@msn -> 1:bob8@msn: http://127.0.0.1:8080/media/");
        });
        endChat(screen);
        im.logout("bob@mail.example", MSN, "bob8@msn");
    }

    @Test
    public void chatWithAMorangeFriend() throws Exception {
        // the friends list with Bob (own profile first), as the friends service sends it
        Wire.Writer w = new Wire.Writer().u8(2).gz0().i32(1).u16(2);
        friend(w, ALICE, "Alice");
        friend(w, "bob@mail.example", "Bob");
        FriendService relay = (FriendService) Harness.server().getService(FriendService.TYPE);
        // Delivered straight to Alice's connection as if the friends service had pushed it
        // unasked.
        Harness.server().deliver(ALICE, Packet.service(FriendService.TYPE, null, w.toByteArray()));
        // Alice's own entry goes into ownProfile, leaving Bob as the only list widget.
        waitUntil(() -> FriendsScreen.getInstance().ownProfile != null && FriendsScreen.getInstance().widgets.size() == 1);
        Friend bob = (Friend) FriendsScreen.getInstance().widgets.elementAt(0);
        FriendsScreen.openChat(bob, true);
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatScreen);
        ChatScreen screen = (ChatScreen) BaseScreen.canvas.currentScreen;
        // accept hands text to the screen as the text box would, without showing it.
        screen.accept("hi Bob");
        // A friend chat goes through the friends service, not the IM service, so its chat log is
        // checked.
        waitUntil(() -> relay.getChatLog().contains(ALICE + " -> bob@mail.example: hi Bob"));
        relay.chat("bob@mail.example", ALICE, 0, Wire.utf8("hello friend"));
        waitUntil(() -> shows(screen, "hello friend"));
        endChat(screen);
        // Ending the chat clears the chat id kept on the friend.
        assertNull(bob.chatId);
    }

    @Test
    public void settingsHistoryAndHelp() throws Exception {
        // settings: save chat history on
        ChatAccounts.getInstance().show();
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Settings"));
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatSettings);
        ChatSettings settings = (ChatSettings) BaseScreen.canvas.currentScreen;
        ((CheckBoxItem) get(settings, "saveHistoryItem")).checked = true;
        ((CheckBoxItem) get(settings, "autoLoginItem")).checked = false;
        // The shared save command is what stores the settings.
        settings.handleCommand(SmartView.saveCommand);
        assertTrue(ChatAccounts.saveHistory);
        // The default "0" differs from the expected value, so a "1" proves the setting was written
        // to the store.
        assertEquals("1", ConfigStore.loadConfigOrDefault(ChatAccounts.saveHistoryKey, "0"));
        // a chat, ended: kept in the history
        ChatScreen screen = chatWithBob(9);
        screen.accept("for the record");
        endChat(screen);
        ChatRecordsScreen records = ChatRecordsScreen.getInstance();
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "History"));
        // Exactly one record proves the ended chat was saved once.
        waitUntil(() -> BaseScreen.canvas.currentScreen == records && records.widgets.size() == 1);
        ChatRecord rec = (ChatRecord) records.widgets.elementAt(0);
        // The record is named after the buddy's IM id.
        assertEquals("bob9@msn", rec.header);
        records.onItemSelected(rec);
        waitUntil(() -> BaseScreen.canvas.currentScreen != records);
        assertTrue(shows((SmartView) BaseScreen.canvas.currentScreen, "for the record"));
        // Deleting with true removes the record at once, so the count is checked without waiting.
        records.deleteItem(rec, true);
        assertEquals(0, records.widgets.size());
        im.logout("bob@mail.example", MSN, "bob9@msn");
        // help
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Help"));
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ResourceTextScreen);
        assertTrue(shows((SmartView) BaseScreen.canvas.currentScreen, "Chat lets you talk"));
    }

    @Test
    public void audioAlertSettingShowsTheStoredValueAndSavingKeepsIt() throws Exception {
        // a phone that plays alerts; the user turned audio alerts off earlier
        ((AudioPlayer) m.mediaPlayer).enabled = true;
        ChatAccounts.audioAlertEnabled = false;
        ChatAccounts.getInstance().show();
        ChatAccounts.getInstance().handleCommand(menuCommand(ChatAccounts.getInstance(), "Settings"));
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatSettings);
        ChatSettings settings = (ChatSettings) BaseScreen.canvas.currentScreen;
        // The item must show the stored false rather than a default of true.
        assertFalse(((CheckBoxItem) get(settings, "audioAlertItem")).checked);
        settings.handleCommand(SmartView.saveCommand);
        assertFalse(ChatAccounts.audioAlertEnabled);
        // Default "1" here means a stored "0" is required to pass.
        assertEquals("0", ConfigStore.loadConfigOrDefault(ChatAccounts.audioAlertKey, "1"));
    }

    @Test
    public void aBuddyFieldWrittenIsReadBack() throws Exception {
        ChatContact c = new ChatContact();
        c.setString((byte) 0, "bob@msn");
        c.setString((byte) 4, "field two");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the field numbers given in the array are written, and field 4 must survive the
        // round trip.
        c.writeTo(out, new byte[]{2});
        ChatContact back = new ChatContact(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("field two", back.getString((byte) 4));
    }

    // ---------------------------------------------------------------- helpers

    /** The Add account form filled in and sent; waits for the answer and closes it. */
    static ChatAccount addAccount(String id, String password, String answer) throws Exception {
        // A new form each time, so no value is left over from an earlier add.
        AddAccountScreen form = new AddAccountScreen();
        form.show();
        ((OptionList) get(form, "accountTypeItem")).selectIndex(0);
        ((TextItem) get(form, "usernameField")).setValue(id);
        ((TextItem) get(form, "passwordField")).setValue(password);
        form.handleCommand((Command) get(form, "addCommand"));
        // The server's answer arrives as an Information dialog, whose message is then compared
        // with the expected text.
        Harness.waitForMenu(form, "Information", 5000);
        assertEquals(answer, form.menu.message);
        form.dismissMenu();
        // Dismissing may already close the form; goBack runs only if it is still current.
        Thread.sleep(300);
        if (form.isCurrent()) {
            form.goBack();
        }
        // Null when the add was refused, which callers check with assertNull.
        return account(id);
    }

    /** The screen's command with this label, as its menu offers it. */
    static Command menuCommand(BaseScreen screen, String label) {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (label.equals(((Command) commands.elementAt(i)).getLabel())) {
                return (Command) commands.elementAt(i);
            }
        }
        // Failing here names the missing label instead of passing null to handleCommand.
        throw new AssertionError("no command " + label + " in the menu");
    }

    /** "End chat", on the event thread as a picked command runs (the ended screen may be painted meanwhile). */
    static void endChat(ChatScreen screen) throws Exception {
        // Run through Harness.ui so it runs on the event thread, the way a picked command does.
        Harness.ui(() -> screen.handleCommand((Command) get(ChatScreen.class, "endChatCommand")));
    }

    /** Paints the canvas as the display does. */
    static void paintCanvas() throws Exception {
        Harness.ui(() -> {
            try {
                // paint is not public on the canvas, so it is called by reflection.
                Method paint = ScreenCanvas.class.getDeclaredMethod("paint", Graphics.class);
                paint.setAccessible(true);
                // A 176x208 offscreen image supplies the Graphics, so painting needs no real
                // display.
                paint.invoke(BaseScreen.canvas, Image.createImage(176, 208).getGraphics());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Searches the account list by the id stored in header field 0.
     */
    static ChatAccount account(String id) {
        Vector items = ChatAccounts.getInstance().widgets;
        for (int i = 0; i < items.size(); i++) {
            ChatAccount a = (ChatAccount) items.elementAt(i);
            // Shortcut entries are skipped, as in logoutAll, because they are not real accounts.
            if (!(a instanceof ShortcutAccount) && id.equals(a.header.getString((byte) 0))) {
                return a;
            }
        }
        return null;
    }

    /** Selects the account in the list, which logs it in and shows its contacts. */
    static void login(ChatAccount a) throws Exception {
        ChatAccounts.getInstance().onItemSelected(a);
        // Status 2 on the phone, then the server's own online check confirms the login.
        waitUntil(() -> a.status == 2);
        assertTrue(im.isOnline("1:" + a.header.getString((byte) 0)));
    }

    /** "Add friend" in the account's contact list, with the id typed in. */
    static ChatContact addBuddy(ChatRootScreen root, String id) throws Exception {
        // onRefresh opens the add-buddy text box, which type() then fills.
        root.onRefresh();
        type(id);
        waitUntil(() -> contact(root, id) != null);
        return contact(root, id);
    }

    /** The contact as shown in the list (the selection of the account's contacts). */
    static ChatContact contact(ChatRootScreen root, String id) {
        Vector items = root.matchingItems;
        for (int i = 0; i < items.size(); i++) {
            ChatContact c = (ChatContact) items.elementAt(i);
            if (id.equals(c.getString((byte) 0))) {
                return c;
            }
        }
        return null;
    }

    /** Types into the text box that is shown and presses OK. */
    static void type(String text) throws Exception {
        final Display d = Display.getDisplay(m);
        // The callback must be set as well; pressing OK before that would lose the text.
        waitUntil(() -> d.getCurrent() instanceof ValueTextBox && get(d.getCurrent(), "callback") != null);
        ValueTextBox box = (ValueTextBox) d.getCurrent();
        // The text is set first, then the OK command is fired on the box itself.
        box.setString(text);
        box.commandAction(box.okCommand, box);
    }

    static boolean shows(SmartView view, String text) {
        Vector items = view.widgets;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            // Substring match over plain text items only; images such as smileys are not searched.
            if (o instanceof PlainTextItem && ((PlainTextItem) o).displayText.indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Bob online as bobN@msn; Alice adds and logs in aliceN@msn, adds Bob as a buddy and opens a chat with him. */
    static ChatScreen chatWithBob(int n) throws Exception {
        // Bob's side is set up on the server first so he is online when Alice adds him.
        im.addAccount("bob@mail.example", MSN, "bob" + n + "@msn", "pw2");
        im.login("bob@mail.example", MSN, "bob" + n + "@msn");
        // Alice's account for this test is added and logged in before the roster is used.
        login(addAccount("alice" + n + "@msn", "pw1", "Registration succeeded!"));
        ChatRootScreen root = ChatRootScreen.getInstance();
        ChatContact bob = addBuddy(root, "bob" + n + "@msn");
        // The chat is opened only once Bob shows as online.
        waitUntil(() -> bob.isOnline());
        root.onItemSelected(bob);
        waitUntil(() -> BaseScreen.canvas.currentScreen instanceof ChatScreen);
        return (ChatScreen) BaseScreen.canvas.currentScreen;
    }

    static boolean hasSmiley(SmartView view) {
        Vector items = view.widgets;
        for (int i = 0; i < items.size(); i++) {
            // Any image widget counts; a smiley in a chat is shown as one.
            if (items.elementAt(i) instanceof ImageItem) {
                return true;
            }
        }
        return false;
    }

    static void friend(Wire.Writer w, String name, String nick) {
        // Entry layout: the id from FriendService.idOf, the name, the count byte 3, then three
        // tag/value pairs with the nickname under tag 4.
        w.i32(FriendService.idOf(name)).str8(name).u8(3)
                .u8(1).str16(new byte[]{1}).u8(2).str16(new byte[]{1}).u8(4).str16(Wire.utf8(nick));
    }

    static Object get(Object o, String name) {
        try {
            // A Class argument means a static field, so get(ChatScreen.class, ...) reads statics
            // with a null receiver.
            Class c = o instanceof Class ? (Class) o : o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // The declaring class is searched up the superclass chain, so inherited
                    // private fields are found too.
                    return f.get(o instanceof Class ? null : o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // Reached only after the whole chain, up to Object, has been searched without a match.
        throw new AssertionError("no field " + name);
    }

    static void waitUntil(Harness.Cond c) throws Exception {
        // Every wait in this class allows 8 seconds before the test fails with "timed out".
        assertTrue("timed out", Harness.waitFor(8000, c));
    }
}
