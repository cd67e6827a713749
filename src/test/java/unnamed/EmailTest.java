package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import standin.EmailService;

/**
 * The Email component against the stand-in server, as alice@mail.example; bob@mail.example is played through the
 * server's EmailService. The methods run in name order on one MIDlet: a_ adds the account the others use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailTest {
    static final String ALICE = "alice@mail.example", BOB = "bob@mail.example";
    static MORANGE m;
    static EmailService mail;

    @BeforeClass
    public static void start() throws Exception {
        // BOB is created before ALICE's client starts, so mail addressed to him has an inbox from
        // the first test on.
        Harness.server().createUser(BOB, "bobpw");
        m = Harness.startLoggedIn(ALICE, "secret");
        mail = (EmailService) Harness.server().getService(EmailService.TYPE);
    }

    // ------------------------------------------------------------------ helpers

    static EmailScreen email() {
        return EmailScreen.getInstance();
    }

    static BaseScreen current() {
        return BaseScreen.canvas.currentScreen;
    }

    /**
     * Polls up to 5 seconds for a screen of class c to become current and returns it. On failure
     * the message names the screen shown instead.
     */
    static Object waitCurrent(final Class c) throws Exception {
        assertTrue("no " + c.getSimpleName() + " shown, but " + current(), Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return c.isInstance(current());
            }
        }));
        return current();
    }

    /**
     * Matches by label prefix, so "Get emails" also finds "Get emails [1]". Returns null when the
     * screen has no commands or none matches.
     */
    static Command command(SmartView s, String label) {
        Vector v = s.getCommands();
        for (int i = 0; v != null && i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().startsWith(label)) {
                return (Command) v.elementAt(i);
            }
        }
        return null;
    }

    /** Runs a command of the screen, as its menu does. */
    static void run(SmartView s, String label) {
        Command c = command(s, label);
        assertNotNull("no command " + label + " on " + s, c);
        s.commandAction(c, BaseScreen.canvas);
    }

    /** Waits for a popup with the given title on the screen and returns its text. */
    static String popup(BaseScreen s, String title) throws Exception {
        return Harness.waitForMenu(s, title, 8000).message;
    }

    /** Answers the popup shown with its first button (OK / Yes). */
    static void ok(final BaseScreen s) throws Exception {
        // The key press closes the popup; the wait ends once the screen's menu field is null.
        Harness.key(-5);
        assertTrue(Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return s.menu == null;
            }
        }));
    }

    static boolean until(Harness.Cond c) throws Exception {
        return Harness.waitFor(8000, c);
    }

    /**
     * Searches the whole list, not only the search matches, and returns the first mail whose
     * byte-1 string equals the subject, or null.
     */
    static EmailMessage find(String subject) {
        Vector v = email().widgets;
        for (int i = 0; i < v.size(); i++) {
            EmailMessage e = (EmailMessage) v.elementAt(i);
            if (subject.equals(e.getString((byte) 1))) {
                return e;
            }
        }
        return null;
    }

    static EmailMessage waitMail(final String subject) throws Exception {
        assertTrue("no mail " + subject, until(new Harness.Cond() {
            public boolean ok() {
                return find(subject) != null;
            }
        }));
        return find(subject);
    }

    /**
     * Reads the server's inbox directly, bypassing the client. Returns the first mail with that
     * subject, or null.
     */
    static EmailService.Mail inbox(String user, String subject) {
        Vector v = mail.inbox(user);
        for (int i = 0; i < v.size(); i++) {
            if (((EmailService.Mail) v.elementAt(i)).subject.equals(subject)) {
                return (EmailService.Mail) v.elementAt(i);
            }
        }
        return null;
    }

    static EmailService.Mail waitInbox(final String user, final String subject) throws Exception {
        assertTrue(subject + " not in the inbox of " + user, until(new Harness.Cond() {
            public boolean ok() {
                return inbox(user, subject) != null;
            }
        }));
        return inbox(user, subject);
    }

    /**
     * Polls byte 0, the state these tests compare (0 unread, 1 read, 2 replied, 3 delivered, 4
     * draft, 5 pending, 7 failed), for up to 8 seconds.
     */
    static void waitState(final EmailMessage e, final int state) throws Exception {
        assertTrue("state " + e.getByte((byte) 0) + ", not " + state, until(new Harness.Cond() {
            public boolean ok() {
                return e.getByte((byte) 0) == state;
            }
        }));
    }

    /** Fills the compose form as the user types, and sends it. */
    static ComposeEmailForm fill(ComposeEmailForm f, String to, String cc, String subject, String body) {
        // A null argument leaves that field as the form already has it.
        if (to != null) {
            textItem(f, "toField").accept(to);
        }
        if (cc != null) {
            // Add Cc runs first, as the user would, before anything is typed into the Cc field.
            run(f, "Add Cc");
            textItem(f, "ccField").accept(cc);
        }
        if (subject != null) {
            textItem(f, "subjectField").accept(subject);
        }
        if (body != null) {
            textItem(f, "bodyField").accept(body);
        }
        return f;
    }

    static TextItem textItem(Object form, String field) {
        return (TextItem) field(form, field);
    }

    /** Waits for the form's request thread, which holds its pending account until it has loaded it back. */
    static void settled(AddAccountForm form) {
        // Entering and leaving the monitor blocks until the request thread lets go of it; the
        // empty block does nothing else. The field is read once, so a request started afterwards
        // is not waited for.
        synchronized (field(form, "pendingRequest")) {
        }
    }

    /** A private field of a screen (its input items). */
    static Object field(Object form, String field) {
        // Only fields declared on the form's own class are found; an inherited field ends in an
        // AssertionError.
        try {
            java.lang.reflect.Field fl = form.getClass().getDeclaredField(field);
            fl.setAccessible(true);
            return fl.get(form);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens Compose; when the contact picker comes first (To is empty), leaves it with Back. */
    static ComposeEmailForm compose() throws Exception {
        email().show();
        waitCurrent(EmailScreen.class);
        run(email(), "Compose");
        // The result is not asserted here, because the waitCurrent below fails if neither screen
        // appears.
        Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return current() instanceof ComposeEmailForm || current() instanceof ContactsScreen;
            }
        });
        // Back from the picker leads to the compose form with To still empty.
        if (current() instanceof ContactsScreen) {
            ((ContactsScreen) current()).goBack();
        }
        return (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
    }

    static String bodyText(EmailMessage e) {
        // The body is read under the message's lock, so the test does not read it while More is
        // changing it.
        e.lock();
        try {
            return e.body == null ? null : e.body.text;
        } finally {
            e.unlock();
        }
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void a_firstRunHelpThenAddAccountIsVerified() throws Exception {
        m.navigator.selectedItem = email();
        email().show();
        // With no account yet, showing Email brings up the first-run help instead of the list.
        EmailFirstRunScreen help = (EmailFirstRunScreen) waitCurrent(EmailFirstRunScreen.class);
        assertNotNull(command(help, "Skip"));
        run(help, "Add account");
        AddAccountForm form = (AddAccountForm) waitCurrent(AddAccountForm.class);

        run(form, "Add account"); // empty address: refused by the form
        assertEquals("Please input Email address.", popup(form, "Reminder"));
        ok(form);

        // An address with no @ gets past the form but fails with the settings message.
        textItem(form, "emailField").accept("alice.mail.example");
        textItem(form, "passwordField").accept("x");
        run(form, "Add account");
        assertTrue(popup(form, "Information").startsWith("Server cannot detect settings"));
        ok(form);
        // Each failed attempt is waited out before the fields change, so the next one does not
        // overlap the request still holding the pending account.
        settled(form);

        textItem(form, "emailField").accept(ALICE);
        textItem(form, "passwordField").accept("wrong");
        run(form, "Add account");
        assertEquals("Wrong username and/or password", popup(form, "Information"));
        ok(form);
        settled(form);
        // A wrong password leaves the server with no account for ALICE.
        assertTrue(mail.accounts(ALICE).isEmpty());

        textItem(form, "passwordField").accept("secret");
        run(form, "Add account");
        assertEquals("Status OK", popup(form, "Information"));
        ok(form);
        waitCurrent(EmailScreen.class);
        assertEquals(1, mail.accounts(ALICE).size());
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return EmailAccounts.getInstance().widgets.size() == 1;
            }
        }));
        assertNotNull(command(email(), "Compose"));
    }

    @Test
    public void b_sendToBobAndReadHisAnswer() throws Exception {
        // The Cc to ALICE's own address lets a copy land in her inbox. Later tests rely on these
        // mails: d_ answers "Re: lunch" and f_ deletes the received copy of "Hello Bob".
        ComposeEmailForm f = fill(compose(), BOB, ALICE, "Hello Bob", "Hi Bob, lunch?");
        run(f, "Send");
        waitCurrent(EmailScreen.class); // the list shows the mail being sent
        EmailMessage sent = waitMail("Hello Bob");
        waitState(sent, 3); // delivered
        EmailService.Mail got = waitInbox(BOB, "Hello Bob");
        assertEquals(ALICE, got.fromAddress);
        assertEquals("Hi Bob, lunch?", got.text);
        waitInbox(ALICE, "Hello Bob"); // the Cc to her own address

        // bob answers with a long mail: pushed at once, with the new-mail alert, and read with "More"
        MORANGE.instance.navigator.show(); // the indicator is for mail that comes while away
        final StringBuffer body = new StringBuffer();
        // Sentences of 14 characters are appended until the body reaches 3000: 215 of them give
        // 3010 characters, more than the 2048 the viewer shows first.
        while (body.length() < 3000) {
            body.append("Yes, at noon. ");
        }
        assertEquals(EmailService.DELIVERED, mail.sendMail(BOB, ALICE, "Re: lunch", body.toString()));
        EmailMessage answer = waitMail("Re: lunch");
        assertEquals(0, answer.getByte((byte) 0)); // unread
        assertNotNull(email().getIcon()); // the new-mail indicator
        email().show();
        email().onItemSelected(answer);
        MessageViewer viewer = (MessageViewer) waitCurrent(MessageViewer.class);
        assertEquals(1, answer.getByte((byte) 0)); // read
        // The viewer holds only the first 2048 of the 3010 characters; More has to fetch the rest.
        assertEquals(2048, bodyText(answer).length());
        run(viewer, "More");
        assertTrue("body " + bodyText(answer).length(), until(new Harness.Cond() {
            public boolean ok() {
                return bodyText(answer).length() == body.length();
            }
        }));
        assertEquals(body.toString(), bodyText(answer));
        // Once the whole body is loaded, More is no longer offered.
        assertNull(command(viewer, "More"));
        viewer.goBack();
    }

    @Test
    public void c_failedDeliveryIsResent() throws Exception {
        run(fill(compose(), "nobody@nowhere.example", null, "To nobody", "anyone?"), "Send");
        EmailMessage e = waitMail("To nobody");
        // The address has no owner yet, so delivery fails and the state becomes 7.
        waitState(e, 7);
        assertEquals("Sending failed", e.getStatusText());
        // Resend acts on the selected mail.
        email().selectItem(e);
        // the address gets an owner: bob adds it as his account; the resend then reaches him
        assertEquals(EmailService.OK, mail.addAccount(BOB, "nobody@nowhere.example", "any"));
        run(email(), "Resend");
        waitState(e, 3);
        waitInbox(BOB, "To nobody");
    }

    @Test
    public void d_replyAndForward() throws Exception {
        // Relies on "Re: lunch" from b_, since the methods run in name order.
        EmailMessage answer = waitMail("Re: lunch");
        email().show();
        email().selectItem(answer);
        run(email(), "Reply");
        ComposeEmailForm f = (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
        assertEquals(BOB, textItem(f, "toField").value);
        // Reply adds "Re: " even when the subject already starts with one.
        assertEquals("Re: Re: lunch", textItem(f, "subjectField").value);
        run(f, "Send");
        EmailService.Mail r = waitInbox(BOB, "Re: Re: lunch");
        assertTrue(r.text.indexOf("Yes, at noon.") >= 0); // the quoted original
        // Sending the reply sets the original's state to 2.
        waitState(answer, 2); // replied

        email().show();
        email().selectItem(answer);
        run(email(), "Forward");
        // no recipient yet: the contact picker opens (the addresses mailed to before were added to the contacts)
        ContactsScreen picker = (ContactsScreen) waitCurrent(ContactsScreen.class);
        // Selects every contact whose byte-1 string is BOB.
        for (int i = 0; i < picker.widgets.size(); i++) {
            if (BOB.equals(((Contact) picker.widgets.elementAt(i)).getString((byte) 1))) {
                picker.selectItem((Contact) picker.widgets.elementAt(i));
            }
        }
        run(picker, "Select");
        f = (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
        assertEquals(BOB, textItem(f, "toField").value);
        assertEquals("Fw: Re: lunch", textItem(f, "subjectField").value);
        run(f, "Send");
        assertTrue(waitInbox(BOB, "Fw: Re: lunch").text.indexOf("Yes, at noon.") >= 0);
    }

    @Test
    public void e_draftIsSavedOpenedAndSent() throws Exception {
        ComposeEmailForm f = fill(compose(), BOB, null, "Draft", "later");
        run(f, "Save");
        EmailMessage draft = waitMail("Draft");
        // Save keeps the mail on the phone only: state 4, and nothing reaches the server.
        assertEquals(4, draft.getByte((byte) 0));
        assertEquals("Draft", draft.getStatusText());
        assertNull(inbox(BOB, "Draft"));
        f.goBack();
        email().show();
        email().onItemSelected(draft);
        f = (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
        assertEquals(BOB, textItem(f, "toField").value);
        assertEquals("later", textItem(f, "bodyField").value);
        run(f, "Send");
        waitInbox(BOB, "Draft");
        // After sending, a mail with this subject reaches state 3, and the draft object itself is
        // gone from the list.
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                EmailMessage e = find("Draft");
                return e != null && e.getByte((byte) 0) == 3;
            }
        }));
        assertFalse(email().widgets.contains(draft));
    }

    @Test
    public void f_searchSelectAndDelete() throws Exception {
        email().show();
        waitCurrent(EmailScreen.class);
        // Counted now, because the size depends on the mails left by the earlier tests.
        int all = email().widgets.size();
        email().onSearch("lunch"); // what the search box hands over
        // onSearch narrows matchingItems only; widgets keeps every mail.
        assertTrue(email().matchingItems.size() < all);
        assertTrue(email().matchingItems.contains(find("Re: lunch")));
        assertFalse(email().matchingItems.contains(find("To nobody")));
        // An empty search matches every mail again.
        email().onSearch("");
        assertEquals(all, email().matchingItems.size());

        // The first Delete only enters marking mode; the second one deletes the checked mails.
        run(email(), "Delete"); // marking mode
        run(email(), "Select all");
        assertEquals(all, email().getCheckedCount());
        run(email(), "Select none");
        assertEquals(0, email().getCheckedCount());
        EmailMessage hello = find("Hello Bob");
        EmailMessage received = null;
        // Two mails carry "Hello Bob", the sent one and the received Cc copy. Only the received
        // one is checked.
        for (int i = 0; i < email().widgets.size(); i++) {
            EmailMessage e = (EmailMessage) email().widgets.elementAt(i);
            if (e.isReceivedState() && "Hello Bob".equals(e.getString((byte) 1))) {
                received = e;
            }
        }
        assertNotNull(received);
        received.setChecked(true);
        run(email(), "Delete");
        assertEquals("Confirm to delete?", popup(email(), "Confirmation"));
        ok(email());
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return inbox(ALICE, "Hello Bob") == null;
            }
        }));
        assertFalse(email().widgets.contains(received));
        // find returns the first match, so the sent copy is accepted either as the same object or
        // by its delivered state.
        assertTrue(email().widgets.contains(hello) || find("Hello Bob").getByte((byte) 0) == 3); // the sent copy stays
    }

    @Test
    public void g_accountListAddAndDelete() throws Exception {
        email().show();
        run(email(), "Account list");
        final EmailAccounts list = (EmailAccounts) waitCurrent(EmailAccounts.class);
        run(list, "Add account");
        AddAccountForm form = (AddAccountForm) waitCurrent(AddAccountForm.class);
        textItem(form, "emailField").accept("alice@work.example");
        textItem(form, "passwordField").accept("pw");
        run(form, "Add account");
        assertEquals("Status OK", popup(form, "Information"));
        ok(form);
        waitCurrent(EmailAccounts.class);
        assertEquals(2, mail.accounts(ALICE).size());
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return list.widgets.size() == 2;
            }
        }));

        run(list, "Delete");
        for (int i = 0; i < list.widgets.size(); i++) {
            EmailAccount a = (EmailAccount) list.widgets.elementAt(i);
            // Checks the work account and unchecks every other one, so the second Delete removes
            // only that account.
            a.setChecked("alice@work.example".equals(a.getString((byte) 0)));
        }
        run(list, "Delete");
        popup(list, "Confirmation");
        ok(list);
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return mail.accounts(ALICE).size() == 1 && list.widgets.size() == 1;
            }
        }));
        run(list, "Refresh list"); // the server's list (8) keeps the phone's in step
        assertEquals(ALICE, ((EmailService.Account) mail.accounts(ALICE).elementAt(0)).address);
        list.goBack();
    }

    @Test
    public void h_offlineSendIsQueuedAndMailWaitsForGetEmails() throws Exception {
        email().show();
        run(email(), "Settings");
        EmailSettings settings = (EmailSettings) waitCurrent(EmailSettings.class);
        CheckBoxItem push = (CheckBoxItem) field(settings, "pushField");
        // The checkbox is set directly; Save stores it as the string "0".
        push.checked = false;
        run(settings, "Save");
        assertFalse(EmailScreen.enablePush);
        assertEquals("0", ConfigStore.loadConfig(EmailScreen.keyEnablePush));

        m.navigator.goOffline();
        // Both sides are waited for: the phone has no request in flight, and the server has marked
        // ALICE offline. The mail sent next is therefore held, not pushed.
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return m.networkManager.isIdle() && !Harness.server.isOnline(ALICE);
            }
        }));
        mail.sendMail(BOB, ALICE, "While away", "see you");
        // Sent while offline, the mail stays pending (5) and reaches BOB only after the phone goes
        // back online.
        run(fill(compose(), BOB, null, "Sent offline", "queued"), "Send");
        EmailMessage queued = waitMail("Sent offline");
        assertEquals(5, queued.getByte((byte) 0)); // pending
        assertNull(inbox(BOB, "Sent offline"));

        m.navigator.goOnline();
        waitInbox(BOB, "Sent offline");
        waitState(queued, 3);
        // push is off: the waiting mail is announced (104) and fetched with "Get emails [1]"
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                // The label carries the count of waiting mails; the prefix match in command still
                // finds it.
                return command(email(), "Get emails [1]") != null;
            }
        }));
        assertNull(find("While away"));
        run(email(), "Get emails");
        waitMail("While away");
    }

    @Test
    public void i_helpAndNoAttachmentsForStandardUsers() throws Exception {
        email().show();
        run(email(), "Help");
        ResourceTextScreen help = (ResourceTextScreen) waitCurrent(ResourceTextScreen.class);
        assertEquals("Help [Email]", help.title);
        assertTrue(help.widgets.size() > 5);
        help.goBack();

        Vector files = new Vector();
        files.addElement("report.txt");
        files.addElement("f123");
        files.addElement(new Integer(1200));
        ((unnamed.EmailService) ServiceRegistry.lookup("EmailInterface")).composeEmail(BOB, "Bob", "With file", "see attached", files, null);
        ComposeEmailForm f = (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
        // The reminder below depends on this login being a guest.
        assertTrue(m.isGuest());
        run(f, "Send");
        assertEquals("Only Premium users can send Email attachments.", popup(f, "Reminder"));
        ok(f);
        // The send is refused before anything goes out: there is no list entry and nothing on the
        // server.
        assertNull(find("With file"));
        assertNull(inbox(BOB, "With file"));
    }

    @Test
    public void j_replyToAMailThatNamesNoSenderGoesToItsFrom() throws Exception {
        email().show();
        waitCurrent(EmailScreen.class);
        EmailMessage e = new EmailMessage(-1); // as a mail made on the phone: a from address, no sender
        e.setString((byte) 1, "No sender");
        // Only from is set, so the reply's To can come only from it.
        e.from = new EmailContact(BOB, "Bob");
        email().replyToEmail(e, false);
        ComposeEmailForm f = (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
        assertEquals(BOB, textItem(f, "toField").value);
        assertEquals("Re: No sender", textItem(f, "subjectField").value);
        f.goBack();
    }
}
