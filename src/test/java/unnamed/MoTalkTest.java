package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Main.MORANGE;
import standin.MoTalkService;

/** MoTalk call-back calls: one logged-in user, steps in order (own number first, as on first use). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoTalkTest {
    static final String USER = "carol@mail.example";
    /**
     * Set once in login and shared by every step.
     */
    static MORANGE m;
    static MoTalkScreen screen;
    static MoTalkService calls;

    @BeforeClass
    public static void login() throws Exception {
        m = Harness.startLoggedIn(USER, "pw");
        calls = (MoTalkService) Harness.server().getService(24);
        screen = MoTalkScreen.getInstance();
        // the components get the user's stores (MoTalk: the call history) once the login has finished
        assertTrue(Harness.waitFor(10000, new Harness.Cond() {
            public boolean ok() {
                return CallRecordList.getInstance().getRecordIds() != null;
            }
        }));
    }

    @Test
    public void a_ownNumberIsAskedOnFirstUseAndAnEmptyOneRefused() throws Exception {
        // No number is stored for a new user, so opening MoTalk first shows PhoneNumberScreen
        // instead of the call screen.
        screen.onItemAction(null); // carousel → MoTalk
        assertTrue(current() instanceof PhoneNumberScreen);
        PhoneNumberScreen p = (PhoneNumberScreen) current();
        // Saving with an empty field raises a Reminder popup and keeps the screen; myNumber stays
        // empty.
        p.commandAction(SmartView.saveCommand, BaseScreen.canvas);
        Harness.waitForMenu(p, "Reminder", 3000);
        assertTrue(current() == p && StringUtil.isEmpty(MoTalkScreen.myNumber));
        p.dismissMenu();

        // The number is stored without its leading '+', and saving returns to the MoTalk screen.
        p.phoneNumberField.accept("+85291234567");
        p.commandAction(SmartView.saveCommand, BaseScreen.canvas);
        assertSame(screen, current());
        assertEquals("85291234567", ConfigStore.loadConfig("MOTALK_MY_NUMBER"));
        // A new user has no paid balance, so the screen shows 0 once the server answers.
        waitText(screen.balanceLabel, "Balance: 0");
    }

    @Test
    public void b_unpaidUserHasNotEnoughBalanceAndNoCallIsPlaced() throws Exception {
        // Entering a number asks the server for the talk time; a zero balance gives the top-up
        // message before any call is tried.
        screen.phoneField.accept("85298765432");
        waitText(screen.statusLabel, "Not enough balance. Please top-up your Morange account.");
        // The call is refused with code 1, and the server records no call.
        screen.activateItem(callButton());
        waitText(screen.statusLabel, "Call failed. (Code: 1).");
        assertEquals(0, calls.getCalls().size());
    }

    @Test
    public void c_callPlacedWithTheContactsNameAndKeptInHistory() throws Exception {
        // Stored with a '+' so the lookup has to match it to the number typed without one.
        Contact ann = new Contact(-1);
        ann.setString((byte) 2, "Ann Example");
        ann.setString((byte) 3, "+15550100");
        ContactsScreen.getInstance().addOrFind(ann);
        // Paying 500 on the server raises the balance the screen shows.
        Harness.server().setPaid(USER, 500);
        waitText(screen.balanceLabel, "Balance: 500");

        // The leading "00" is dropped, so the field and the contact lookup use "15550100".
        screen.phoneField.accept("0015550100");
        assertEquals("15550100", screen.phoneField.value);
        waitText(screen.resultLabel, "[Ann Example]");
        // The expected numbers fit 10 units per minute: a balance of 500 gives 50 minutes, and in
        // step d a charge of 20 for 2 minutes leaves 480 and 48 minutes.
        waitText(screen.statusLabel, "Estimated talk time: 50 minutes.");
        screen.activateItem(callButton());
        waitText(screen.statusLabel, "Call placed.\nEstimated talk time: 50 minutes.");
        MoTalkService.Call c = (MoTalkService.Call) calls.getCalls().lastElement();
        // The caller number is the one saved in step a, sent with its '+' again.
        assertEquals("+85291234567 +15550100", c.from + " " + c.to);

        // History: the call is listed (and stored); picking it puts the number back
        screen.commandAction(screen.historyCommand, BaseScreen.canvas);
        CallRecordList h = CallRecordList.getInstance();
        assertSame(h, current());
        CallRecord r = (CallRecord) h.widgets.elementAt(0);
        assertEquals("15550100 [Ann Example]", r.getTextAt(0) + " " + r.getTextAt(1));
        assertEquals(1, h.getRecordIds().length);
        // A different number is typed first, so the check proves that clicking the record put its
        // number back.
        screen.phoneField.accept("85298765432");
        h.onItemClicked(r);
        assertSame(screen, current());
        assertEquals("15550100", screen.phoneField.value);
    }

    @Test
    public void d_busyWhileTheCallBackIsInProgressThenRefreshed() throws Exception {
        // The call-back from step c is still open, so the talk-time query returns code -2 and the
        // busy message.
        waitText(screen.statusLabel, "Could not retrieve the talk time. (Code: -2). Server busy. Please try again later.");
        screen.activateItem(callButton());
        waitText(screen.statusLabel, "Server busy. Please try again later.");
        // The busy answer places no new call; the call list still holds only step c's call.
        assertEquals(1, calls.getCalls().size());

        // the call ends after 90 s of talk: 2 minutes charged, the client is told to refresh
        calls.finishCall(USER, 90);
        waitText(screen.balanceLabel, "Balance: 480");
        waitText(screen.statusLabel, "Estimated talk time: 48 minutes.");
    }

    @Test
    public void e_callMobileFromAContactOffersMoTalk() throws Exception {
        // Opening contacts from MoTalk and then calling a contact's mobile number must lead back
        // to the MoTalk screen with that number filled in.
        screen.commandAction(screen.contactsCommand, BaseScreen.canvas); // pick a contact
        assertSame(ContactsScreen.getInstance(), current());
        Contact bob = new Contact(-1);
        bob.setString((byte) 2, "Bob Example");
        bob.setString((byte) 3, "+15550101");
        ContactsScreen.getInstance().addOrFind(bob);
        ContactScreen.open(bob);
        ContactScreen cs = ContactScreen.instance;
        cs.activateItem(cs.callMobileItem);
        Harness.waitForMenu(cs, "Select an action", 3000);
        // Key -5 takes the first entry in the action popup, which is MoTalk.
        Harness.key(-5); // the first action: MoTalk
        assertTrue(Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return current() == screen;
            }
        }));
        assertEquals("15550101", screen.phoneField.value);
        waitText(screen.resultLabel, "[Bob Example]");
    }

    static BaseScreen current() {
        return BaseScreen.canvas.currentScreen;
    }

    /**
     * Finds the call button by its key and not by its position in the screen's widgets; fails when
     * no widget has the key "call".
     */
    static Widget callButton() {
        Vector items = screen.widgets;
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            if ("call".equals(w.key)) {
                return w;
            }
        }
        throw new AssertionError("no call button");
    }

    /**
     * Polls for 5 s; on a timeout the assertEquals fails with the expected and the actual text in
     * its message.
     */
    static void waitText(final PlainTextItem label, final String text) throws Exception {
        if (!Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return text.equals(label.displayText);
            }
        })) {
            assertEquals(text, label.displayText);
        }
    }
}
