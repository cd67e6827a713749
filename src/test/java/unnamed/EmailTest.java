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

    static Object waitCurrent(final Class c) throws Exception {
        assertTrue("no " + c.getSimpleName() + " shown, but " + current(), Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return c.isInstance(current());
            }
        }));
        return current();
    }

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

    static EmailMessage find(String subject) {
        Vector v = email().items2;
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

    static void waitState(final EmailMessage e, final int state) throws Exception {
        assertTrue("state " + e.getByte((byte) 0) + ", not " + state, until(new Harness.Cond() {
            public boolean ok() {
                return e.getByte((byte) 0) == state;
            }
        }));
    }

    /** Fills the compose form as the user types, and sends it. */
    static ComposeEmailForm fill(ComposeEmailForm f, String to, String cc, String subject, String body) {
        if (to != null) {
            text(f, "toField").accept(to);
        }
        if (cc != null) {
            run(f, "Add Cc");
            text(f, "ccField").accept(cc);
        }
        if (subject != null) {
            text(f, "subjectField").accept(subject);
        }
        if (body != null) {
            text(f, "bodyField").accept(body);
        }
        return f;
    }

    static TextItem text(Object form, String field) {
        try {
            java.lang.reflect.Field fl = form.getClass().getDeclaredField(field);
            fl.setAccessible(true);
            return (TextItem) fl.get(form);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ComposeEmailForm compose() throws Exception {
        email().show();
        waitCurrent(EmailScreen.class);
        run(email(), "Compose");
        return (ComposeEmailForm) waitCurrent(ComposeEmailForm.class);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void a_firstRunHelpThenAddAccountIsVerified() throws Exception {
        m.navigator.selectedItem = email();
        email().show();
        FirstRunAlert help = (FirstRunAlert) waitCurrent(FirstRunAlert.class);
        assertNotNull(command(help, "Skip"));
        run(help, "Add account");
        AddAccountForm form = (AddAccountForm) waitCurrent(AddAccountForm.class);

        run(form, "Add account"); // empty address: refused by the form
        assertEquals("Please input Email address.", popup(form, "Reminder"));
        ok(form);

        text(form, "emailField").accept("alice.mail.example");
        text(form, "passwordField").accept("x");
        run(form, "Add account");
        assertTrue(popup(form, "Information").startsWith("Server cannot detect settings"));
        ok(form);

        text(form, "emailField").accept(ALICE);
        text(form, "passwordField").accept("wrong");
        run(form, "Add account");
        assertEquals("Wrong username and/or password", popup(form, "Information"));
        ok(form);
        assertTrue(mail.accounts(ALICE).isEmpty());

        text(form, "passwordField").accept("secret");
        run(form, "Add account");
        assertEquals("Status OK", popup(form, "Information"));
        ok(form);
        waitCurrent(EmailScreen.class);
        assertEquals(1, mail.accounts(ALICE).size());
        assertTrue(until(new Harness.Cond() {
            public boolean ok() {
                return EmailAccounts.getInstance().items2.size() == 1;
            }
        }));
        assertNotNull(command(email(), "Compose"));
    }
}
