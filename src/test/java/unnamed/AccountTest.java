/*
 * End-to-end tests that drive one shared app instance inside the emulator against a test server
 * that holds accounts, online state and a billing log. Class setup registers an SMS connector,
 * creates the ALICE account and brings the app to its welcome menu. Each test builds on the saved
 * config, login and network state the previous ones leave. Tests act like a user: run fires a
 * soft-key command on the event thread, choose and ok answer popups, and waitScreen, waitOnline
 * and waitIdle poll until the UI or network settles. Config keys, connectors and the network are
 * put back in finally blocks so later tests start from a known state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

import Main.MORANGE;
import standin.Packet;
import standin.Server;
import standin.SmsConnector;
import standin.Wire;

/** Account start, login, registration and billing on one MORANGE, in name order: the first start comes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static final String ALICE = "alice@mail.example";
    /**
     * The single app instance shared by every test; tests read and set its networkManager,
     * navigator and credential fields directly.
     */
    static MORANGE m;
    /**
     * Answers the assertions on accounts, online users and billing requests.
     */
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Registered before the app starts, so SMS sent later by the app can be read back through
        // SmsConnector.sent() in f_.
        new SmsConnector().registerImplementation(null);
        server = Harness.server();
        server.createUser(ALICE, "secret");
        m = Harness.startToWelcome();
    }

    @Test
    public void a_firstStartTestsTheNetworkAndRegisterLaterIsLocal() throws Exception {
        // network test at first start: socket and HTTP reach the stand-in, no SSL port
        assertEquals("6", ConfigStore.loadConfig("SUPPORTED_CONNECTIONS"));
        // The tests expect connection type 2 throughout; j_ and o_ check or restore this value
        // after changing it.
        assertEquals(2, m.networkManager.connectionType);
        choose("Welcome", "Register Later");
        // Register Later completes asynchronously, so the test polls for an unregistered name and
        // the visible menu. It then checks that no connection was made (state 0) and no server
        // account exists.
        assertTrue(Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return MORANGE.isUnregisteredName(m.userName) && m.navigator.menuVisible;
            }
        }));
        assertEquals("Unregistered User", m.getDisplayName());
        assertFalse(m.isRegisteredUser());
        assertEquals(0, m.networkManager.state);
        assertNull(server.getUser(m.userName));
    }

    @Test
    public void b_loginRefusesEmptyNameAndWrongPasswordThenLogsIn() throws Exception {
        // An empty username is answered with a Reminder popup on the login form itself.
        LoginForm form = new LoginForm("", "secret");
        show(form);
        run(form, "Login");
        assertEquals("Please input username and password.", Harness.waitForMenu(form, "Reminder", 3000).message);
        dismiss(form);
        back(form);

        // A wrong password is checked by the server, so the Error popup appears on the navigator
        // rather than the form and may take up to 15 s. After OK the login form is shown again.
        form = new LoginForm("alice", "wrong");
        show(form);
        run(form, "Login");
        CommandPopup error = Harness.waitForMenu(m.navigator, "Error", 15000);
        assertEquals("Unable to login. Please check username and password.", error.message);
        ok();
        waitScreen(LoginForm.class);
        assertFalse(server.isOnline(ALICE));
        back(current());

        // The short name logs in as the full address; login saves DEFAULT_USER and PASSWORD_<full
        // name>, which c_ reads back.
        form = new LoginForm("alice", "secret");
        show(form);
        run(form, "Login");
        waitOnline();
        assertEquals(ALICE, m.userName);
        assertEquals(ALICE, ConfigStore.loadConfig("DEFAULT_USER"));
        assertEquals("secret", ConfigStore.loadConfig("PASSWORD_" + ALICE));
        assertTrue(server.isOnline(ALICE));
    }

    @Test
    public void ba_loginFormShowsTheVipSettingSavedAtLogin() throws Exception {
        // login() saves the flag under the full name, the form is given the name without the domain
        ConfigStore.saveConfig("IS_VIP_" + ALICE, "1");
        // Reset to 0 in finally so later tests see the flag cleared.
        try {
            assertTrue(((CheckBoxItem) get(new LoginForm("alice", "secret"), "vipBox")).checked);
        } finally {
            ConfigStore.saveConfig("IS_VIP_" + ALICE, "0");
        }
    }

    @Test
    public void c_nextStartLogsInWithTheSavedUser() throws Exception {
        // Disconnects first so loginSaved starts from the same state as a fresh launch.
        stopNetwork();
        // a new start has no user yet and reads DEFAULT_USER and PASSWORD_<user>
        m.userName = "";
        m.password = "";
        m.loginSaved();
        // Success needs both the connected state and the saved user restored into userName.
        assertTrue(Harness.waitFor(15000, () -> m.networkManager.state == 1 && ALICE.equals(m.userName)));

        // without "Auto login for me" the next start shows the welcome menu
        stopNetwork();
        ConfigStore.saveConfig("DEFAULT_USER", "");
        m.userName = "";
        m.password = "";
        m.loginSaved();
        Harness.waitForMenu(m.navigator, "Welcome", 3000);
        dismiss(m.navigator);
        // Restores the saved user and in-memory credentials that every later test expects.
        ConfigStore.saveConfig("DEFAULT_USER", ALICE);
        m.userName = ALICE;
        m.password = "secret";
    }

    @Test
    public void d_offlinePacketsAreSentAfterTheNextLogin() throws Exception {
        // ALICE must be connected for the navigator to offer Go offline.
        online();
        run(m.navigator, "Go offline");
        choose("Confirmation", "Yes");
        waitIdle();
        // Going offline is saved as OFFLINEMODE 1, and the server drops ALICE from its online
        // list.
        assertEquals("1", ConfigStore.loadConfig("OFFLINEMODE"));
        assertTrue(Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() {
                return !server.isOnline(ALICE);
            }
        }));
        assertTrue(labels(m.navigator.getCommands()).contains("Go online"));

        // a request kept for later (STORE 1), and one dropped offline (STORE 0)
        m.networkManager.sendRequest(null, 19, 1, billingSmsResult("+100", "kept"), null);
        m.networkManager.sendRequest(null, 19, 0, billingSmsResult("+100", "dropped"), null);
        // Gives the outbox time to act; the kept request must not reach the server while offline.
        Thread.sleep(300);
        assertFalse(server.getBillingLog().toString().contains("kept"));

        // Going online again sends the stored request, while the one queued with 0 never arrives.
        run(m.navigator, "Go online");
        waitOnline();
        assertTrue(Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return server.getBillingLog().toString().contains("\"kept\"");
            }
        }));
        assertFalse(server.getBillingLog().toString().contains("dropped"));

        // "Do not connect to server" is offered once a password is stored, and then no connection is made
        stopNetwork();
        LoginForm form = new LoginForm("alice", "secret");
        assertTrue(((CheckBoxItem) get(form, "offlineBox")).visible);
        assertFalse(((CheckBoxItem) get(new LoginForm("nobody", ""), "offlineBox")).visible);
        ((CheckBoxItem) get(form, "offlineBox")).checked = true;
        show(form);
        run(form, "Login");
        // There is no state change to wait for, so the test pauses for a fixed time; the app must
        // stay disconnected with offline mode still saved.
        Thread.sleep(1000);
        assertEquals(0, m.networkManager.state);
        assertFalse(server.isOnline(ALICE));
        assertEquals("1", ConfigStore.loadConfig("OFFLINEMODE"));
    }

    @Test
    public void e_webRegistrationThenLoginWithTheNewAccount() throws Exception {
        online();
        // Welcome "Register Now": go offline, then the registration form
        ui(() -> m.navigator.goOffline());
        ui(() -> MORANGE.showRegistrationScreen("carol", "pw1", "+15550001"));
        // Terms opens a ResourceTextScreen with the terms text, and back returns to the same
        // registration form.
        RegistrationScreen reg = (RegistrationScreen) waitScreen(RegistrationScreen.class);
        run(reg, "Terms");
        SmartView terms = (SmartView) waitScreen(ResourceTextScreen.class);
        assertEquals("Terms", terms.title);
        assertEquals("Morange terms of use", ((PlainTextItem) terms.widgets.elementAt(0)).displayText);
        back(terms);
        waitScreen(RegistrationScreen.class);

        // Without the terms box ticked, Register is refused locally with a Reminder.
        run(reg, "Register");
        assertEquals("You need to agree with the Terms to proceed.", Harness.waitForMenu(reg, "Reminder", 3000).message);
        dismiss(reg);
        ((CheckBoxItem) get(reg, "termsCheckBox")).checked = true;
        waitIdle();
        run(reg, "Register");
        // A successful registration creates the full-address account on the server and opens a
        // LoginForm prefilled with the short name, which then logs straight in.
        LoginForm login = (LoginForm) waitScreen(LoginForm.class);
        assertNotNull(server.getUser("carol@mail.example"));
        assertEquals("carol", ((TextItem) get(login, "usernameField")).value);
        run(login, "Login");
        waitOnline();
        assertEquals("carol@mail.example", m.userName);

        // the same name again is refused by the server and the form reopens
        stopNetwork();
        ui(() -> MORANGE.showRegistrationScreen("carol", "pw2", "+15550001"));
        reg = (RegistrationScreen) waitScreen(RegistrationScreen.class);
        ((CheckBoxItem) get(reg, "termsCheckBox")).checked = true;
        run(reg, "Register");
        assertEquals("Username already exists. Please try another one.",
                Harness.waitForMenu(m.navigator, "Information", 10000).message);
        // After OK the registration form is shown again; the test closes it.
        ok();
        back(waitScreen(RegistrationScreen.class));
    }

    @Test
    public void ea_webRegistrationNeedsAUsernameAndKeepsThePasswordWhole() throws Exception {
        // A missing username is refused with the same Reminder the login form uses.
        ui(() -> MORANGE.showRegistrationScreen("", "pw&1", "+15550002"));
        RegistrationScreen reg = (RegistrationScreen) waitScreen(RegistrationScreen.class);
        ((CheckBoxItem) get(reg, "termsCheckBox")).checked = true;
        run(reg, "Register");
        assertEquals("Please input username and password.", Harness.waitForMenu(reg, "Reminder", 3000).message);
        dismiss(reg);

        ((TextItem) get(reg, "usernameField")).setValue("erin");
        run(reg, "Register");
        LoginForm login = (LoginForm) waitScreen(LoginForm.class);
        // The '&' in the password reaches the server unchanged, read back through the stored
        // user's password field.
        assertEquals("pw&1", get(server.getUser("erin@mail.example"), "password"));
        back(login);
    }

    @Test
    public void f_operatorSmsRegistrationAndSubscription() throws Exception {
        stopNetwork();
        // Clears SMS captured earlier, so index 0 below is the registration message.
        SmsConnector.clear();
        // Loads a JAD that defines operators; finally restores the default JAD, which is what
        // makes fa_ find no operator to use.
        loadJad("/account-sms.jad");
        try {
            RegistrationScreen reg = new RegistrationScreen("", "", "");
            show(reg);
            ((OptionList) get(reg, "operatorChoice")).selectIndex(0);
            ((TextItem) get(reg, "usernameField")).setValue("dave");
            ((TextItem) get(reg, "passwordField")).setValue("pw3");
            ((CheckBoxItem) get(reg, "termsCheckBox")).checked = true;
            run(reg, "Register");
            assertEquals("Thank you. You will receive a confirmation SMS shortly. For help, please call 100.",
                    Harness.waitForMenu(m.navigator, "Information", 5000).message);
            ok();
            // Each captured SMS prints as number, tab, text; the registration text carries the
            // full address and the password.
            assertEquals("1234\tREG dave@mail.example pw3", SmsConnector.sent().get(0).toString());

            SubscriptionScreen sub = new SubscriptionScreen(ALICE);
            show(sub);
            ((OptionList) get(sub, "operatorList")).selectIndex(0);
            run(sub, "Continue");
            assertTrue(Harness.waitForMenu(m.navigator, "Information", 5000).message.startsWith("Thank you."));
            ok();
            List sent = SmsConnector.sent();
            // The subscription SMS is the most recent one captured.
            assertEquals("4321\tSUB alice@mail.example", sent.get(sent.size() - 1).toString());
        } finally {
            loadJad("/MORANGE.jad");
        }
    }

    @Test
    public void fa_subscriptionWithoutOperatorsAsksForOne() throws Exception {
        // With the default JAD back in place, Continue shows a Reminder asking for an operator.
        SubscriptionScreen sub = new SubscriptionScreen(ALICE);
        show(sub);
        run(sub, "Continue");
        assertEquals("Please select an operator.", Harness.waitForMenu(sub, "Reminder", 3000).message);
        dismiss(sub);
        back(sub);
    }

    @Test
    public void g_addCreditIsAnsweredUnpaid() throws Exception {
        AddCreditForm form = new AddCreditForm(ALICE, "12345");
        show(form);
        // The server logs the request with result 1, the app shows Invalid PIN, and after OK the
        // form is shown again for another try.
        run(form, "Add credit");
        assertEquals("Invalid PIN.", Harness.waitForMenu(m.navigator, "Information", 10000).message);
        ok();
        form = (AddCreditForm) waitScreen(AddCreditForm.class);
        assertTrue(server.getBillingLog().toString().contains(ALICE + ": addcredit pin=12345 -> 1"));

        ((TextItem) get(form, "usernameField")).setValue("nobody");
        ((TextItem) get(form, "pinField")).setValue("1");
        // An unknown username in the same flow gets its own message.
        run(form, "Add credit");
        assertEquals("Invalid username.", Harness.waitForMenu(m.navigator, "Information", 10000).message);
        ok();
        back(waitScreen(AddCreditForm.class));
    }

    @Test
    public void h_upgradeAccountAsksPriceCodeAndVerifiesUnpaid() throws Exception {
        online();
        // Precondition: the account counts as a guest here, and the navigator offers Upgrade
        // account.
        assertTrue(m.isGuest());
        run(m.navigator, "Upgrade account");
        final UpgradeAccountForm form = (UpgradeAccountForm) waitScreen(UpgradeAccountForm.class);
        // The price text arrives after the form opens, so the test polls the first widget until it
        // contains the monthly price.
        assertTrue(Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                return form.widgets.size() > 0 && form.widgets.elementAt(0) instanceof PlainTextItem
                        && ((PlainTextItem) form.widgets.elementAt(0)).displayText.indexOf("US$4.99 per month") >= 0;
            }
        }));
        ((TextItem) get(form, "mobileField")).setValue("+15551234");
        run(form, "Continue");
        assertEquals("Verification code has been sent by SMS to you.",
                Harness.waitForMenu(form, "Information", 5000).message);
        // Sending the number saves a waiting-for-verification flag. A later login can reopen the
        // verification form, which o_ closes.
        assertEquals("1", ConfigStore.loadConfig("WAITING_FOR_VERIFICATION_" + ALICE));
        ok();
        UpgradeVerificationForm check = (UpgradeVerificationForm) waitScreen(UpgradeVerificationForm.class);
        ((TextItem) get(check, "codeField")).setValue("4711");
        run(check, "Continue");
        // A wrong code is answered with a Reminder, the server logs it, and the account status
        // stays 1.
        assertEquals("Wrong verification code.", Harness.waitForMenu(check, "Reminder", 5000).message);
        ok();
        assertTrue(server.getBillingLog().toString().contains("code 4711 -> 1"));
        assertEquals(1, server.getUser(ALICE).getStatus());
        back(check);
    }

    @Test
    public void i_aboutPageShowsUserAccountAndTraffic() throws Exception {
        online();
        // Selects the last navigator item and rebuilds its rows, which show the user, the account
        // type and the traffic.
        ui(() -> m.navigator.selectItem(m.navigator.components.size() - 1));
        assertTrue(labels(m.navigator.getCommands()).contains("About"));
        ui(() -> m.navigator.refreshCurrentItem(true, true));
        Vector rows = (Vector) get(m.navigator, "rows");
        assertEquals("User: alice", get(rows.elementAt(0), "caption"));
        assertEquals("Standard Account", get(rows.elementAt(1), "caption"));
        String network = (String) get(rows.elementAt(2), "caption");
        // Traffic must be a positive whole number of KB while online.
        assertTrue(network, network.matches("Network: [1-9][0-9]* KB \\(Online\\)"));
        run(m.navigator, "About");
        waitScreen(StatusScreen.class);
        // Leaves the status screen and reselects the first item, so later tests find the navigator
        // as before.
        ui(() -> StatusScreen.getInstance().goBack());
        ui(() -> m.navigator.selectItem(0));
    }

    @Test
    public void j_settingsAreSavedAndTakeEffectAfterRestart() throws Exception {
        run(m.navigator, "Settings");
        SettingsScreen s = (SettingsScreen) waitScreen(SettingsScreen.class);
        ((OptionList) get(s, "networkItem")).selectIndex(1);
        ((OptionList) get(s, "indicatorItem")).selectIndex(1);
        ((CheckBoxItem) get(s, "autoLoginItem")).checked = false;
        run(s, "Save");
        assertEquals("Changes will take effect after restarting.", Harness.waitForMenu(s, "Information", 3000).message);
        ok();
        // Turning off auto login saves an empty DEFAULT_USER.
        assertEquals("", ConfigStore.loadConfig("DEFAULT_USER"));
        assertEquals("1", ConfigStore.loadConfig("INDICATOR_POSITION"));
        assertEquals("1", ConfigStore.loadConfig("CONNECTION_TYPE"));
        // The running manager keeps type 2 while a new Communicator reads the saved 1, so the
        // change only shows after a restart.
        assertEquals(2, m.networkManager.connectionType);
        assertEquals(1, new Communicator(m).connectionType);
        // Restores the saved connection type and user for the tests that follow.
        ConfigStore.saveConfig("CONNECTION_TYPE", "2");
        ConfigStore.saveConfig("DEFAULT_USER", ALICE);
    }

    @Test
    public void k_helpShowsTheHelpText() throws Exception {
        run(m.navigator, "Help");
        // The help text is loaded from a resource and shown in a ResourceTextScreen.
        SmartView help = (SmartView) waitScreen(ResourceTextScreen.class);
        assertEquals("Help", help.title);
        assertTrue(((PlainTextItem) help.widgets.elementAt(0)).displayText.startsWith("MORANGE keeps your e-mail"));
        back(help);
    }

    @Test
    public void l_pushedMessageNewVersionAndKick() throws Exception {
        online();
        // A pushed server message opens on its own SmartView with the given title and text.
        assertTrue(server.pushServerMessage(ALICE, "Notice", "Maintenance tonight"));
        SmartView msg = (SmartView) waitScreen(SmartView.class);
        assertEquals("Notice", msg.title);
        assertEquals("Maintenance tonight", ((PlainTextItem) msg.widgets.elementAt(0)).displayText);
        back(msg);

        assertTrue(server.pushNewVersion(ALICE, "2.0", "http://127.0.0.1:8080/morange.jad", false));
        ui(() -> m.navigator.selectItem(m.navigator.components.size() - 1));
        final Vector rows = (Vector) get(m.navigator, "rows");
        // The update row appears only after the push is handled, so each poll rebuilds the rows
        // and checks the fourth one.
        assertTrue(Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() throws Exception {
                ui(() -> m.navigator.refreshCurrentItem(true, true));
                return "Install new version".equals(get(rows.elementAt(3), "caption"));
            }
        }));
        ui(() -> ((TextRow) rows.elementAt(3)).activate());
        assertTrue(Harness.waitForMenu(m.navigator, "Information", 3000).message.startsWith("Update now?\n(New Version 2.0)"));
        // Declining the update keeps the app running, and the first item is selected again.
        choose("Information", "No");
        ui(() -> m.navigator.selectItem(0));

        // the same user logs in from another phone
        Socket other = new Socket("127.0.0.1", 4018);
        try {
            // A login packet on the socket port carrying the MD5 of the password. It makes the app
            // show Disconnected and end with state 0.
            byte[] body = new Wire.Writer().bytes(MessageDigest.getInstance("MD5").digest("secret".getBytes("UTF-8")))
                    .i32(1).i32(0).bytes(ALICE.getBytes("UTF-8")).toByteArray();
            OutputStream out = other.getOutputStream();
            out.write(Packet.control(Packet.LOGIN, body).toFrame());
            out.flush();
            assertEquals("Your account is logged in from another place.",
                    Harness.waitForMenu(m.navigator, "Disconnected", 10000).message);
            ok();
            waitIdle();
            assertEquals(0, m.networkManager.state);
        } finally {
            other.close();
        }
    }

    @Test
    public void m_unreachableRedirectServerKeepsTheSavedLogin() throws Exception {
        stopNetwork();
        final String user = "frank@mail.example"; // no account on the first server, which sends him elsewhere
        // A saved password for a user who has no account on the first server; the test checks that
        // a failed login leaves it in place.
        ConfigStore.saveConfig("PASSWORD_" + user, "pw5");
        // Reaches the test server's HttpServer through two private fields and adds a /svrAddr
        // answer that sends the app to a second loopback address, where login cannot connect.
        HttpServer http = (HttpServer) get(get(server, "http"), "http");
        http.createContext("/svrAddr", ex -> {
            byte[] b = "server=127.0.0.2".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        try {
            loginCannotConnect(user, "pw5", 15000);
            assertEquals("pw5", ConfigStore.loadConfig("PASSWORD_" + user));
        } finally {
            // Removes the handler and clears the saved server and password, so later logins are
            // not redirected.
            http.removeContext("/svrAddr");
            ConfigStore.saveConfig("USER_SERVER_" + user, "");
            ConfigStore.saveConfig("PASSWORD_" + user, "");
        }
    }

    @Test
    public void n_socketLoginTriesAgainOnANewConnection() throws Exception {
        stopNetwork();
        final String user = "gina@mail.example";
        // the saved server answers the socket port with an HTTP status line, not a MORANGE packet
        final ServerSocket other = new ServerSocket(4018, 5, InetAddress.getByName("127.0.0.2"));
        // Records how many bytes each accepted connection sent before the reply, or 0 if the 2 s
        // read timed out.
        final List got = Collections.synchronizedList(new ArrayList());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = other.accept();
                    s.setSoTimeout(2000);
                    int n = 0;
                    try {
                        n = s.getInputStream().read(new byte[4096]);
                    } catch (IOException e) {
                        // nothing came on this connection
                    }
                    got.add(n);
                    // Every connection gets the same HTTP reply, which is not a packet the app can
                    // read.
                    s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("UTF-8"));
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        // Makes the login go straight to the second address.
        ConfigStore.saveConfig("USER_SERVER_" + user, "127.0.0.2");
        try {
            loginCannotConnect(user, "pw6", 30000);
            // Two connections must arrive, and the second must carry bytes, showing the login is
            // written again on the new connection.
            assertTrue(Harness.waitFor(5000, () -> got.size() >= 2));
            assertTrue("login bytes per connection: " + got, ((Integer) got.get(1)).intValue() > 0);
        } finally {
            // Closing the server socket makes accept throw, which ends the listener thread.
            other.close();
            ConfigStore.saveConfig("USER_SERVER_" + user, "");
        }
    }

    @Test
    public void o_wapBatchIsSentOnceAfterAWriteError() throws Exception {
        stopNetwork();
        // One-shot flag shared with the network thread through the connection wrapper, and guarded
        // by its own lock.
        final boolean[] fail = new boolean[1];
        // Wraps the http connector so that the first openOutputStream after the flag is set throws
        // once, then connections behave normally again.
        ConnectorAdapter http = new ConnectorAdapter() {
            public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new org.microemu.cldc.http.Connection() {
                    public OutputStream openOutputStream() throws IOException {
                        synchronized (fail) {
                            if (fail[0]) {
                                fail[0] = false;
                                throw new IOException("Network is unreachable");
                            }
                        }
                        return super.openOutputStream();
                    }
                }.openConnection(name, mode, timeouts);
            }
        };
        ImplFactory.registerGCF("http", http);
        m.networkManager.connectionType = 1; // WAP
        try {
            online();
            Thread.sleep(1000);
            // Holding the outbox lock while setting the flag and queueing means both requests are
            // queued before the network thread can take either.
            synchronized (m.networkManager.outbox) {
                fail[0] = true;
                m.networkManager.sendRequest(null, 19, 0, billingSmsResult("+100", "first"), null);
                m.networkManager.sendRequest(null, 19, 0, billingSmsResult("+100", "second"), null);
            }
            // After the one failed write the requests are sent again, and "second" must appear
            // exactly once, so its first and last positions match.
            assertTrue(Harness.waitFor(10000, () -> server.getBillingLog().toString().contains("\"second\"")));
            Thread.sleep(1000);
            String log = server.getBillingLog().toString();
            assertEquals(log, log.indexOf("\"second\""), log.lastIndexOf("\"second\""));
        } finally {
            // Restores the http connector, the disconnected state and connection type 2 for later
            // tests.
            ImplFactory.unregistedGCF("http", http);
            stopNetwork();
            m.networkManager.connectionType = 2;
            if (current() instanceof UpgradeVerificationForm) { // the login resumed h_'s verification
                back(current());
            }
        }
    }

    @Test
    public void p_optionListRecordWithIconsKeepsEveryOption() throws Exception {
        // Builds the option data by hand: a count of 2, then for each option a short name and a
        // 16-bit length followed by PNG bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Wire.Writer options = new Wire.Writer().u16(2);
        options.str8("Red").u16(png.size()).bytes(png.toByteArray());
        options.str8("Green").u16(png.size()).bytes(png.toByteArray());
        byte[] data = options.toByteArray();
        // The option data goes behind two header bytes and a 16-bit length, which is the layout
        // OptionList reads from the stream.
        byte[] record = new Wire.Writer().u8(1).u8(5).u16(data.length).bytes(data).toByteArray();
        OptionList list = new OptionList(new SmartView("Colours", null, false), new ByteArrayInputStream(record));
        assertEquals(2, list.getOptionCount());
        assertEquals("Green", list.getOption(1));
        // Both options must be read, including the second image; optionImages is private, so get
        // reaches it by reflection.
        assertNotNull(((Object[]) get(list, "optionImages"))[1]);
    }

    @Test
    public void q_debugInfoOnAPhoneWithoutRecordStores() throws Exception {
        stopNetwork();
        // The log's private info command is fetched so it can be run directly.
        Command info = (Command) get(m.log, "infoCommand");
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        RecordStoreManager none = new MemoryRecordStoreManager();
        none.init(MIDletBridge.getMicroEmulator());
        // Swaps in an empty in-memory record store manager only while the command runs, and
        // restores the real one in finally even if the command throws.
        Harness.common.setRecordStoreManager(none);
        try {
            m.log.handleCommand(info);
        } finally {
            Harness.common.setRecordStoreManager(stores);
        }
        SmartView s = (SmartView) waitScreen(SmartView.class);
        Vector texts = new Vector();
        for (int i = 0; i < s.widgets.size(); i++) {
            if (s.widgets.elementAt(i) instanceof PlainTextItem) {
                texts.addElement(((PlainTextItem) s.widgets.elementAt(i)).displayText);
            }
        }
        // Collects every text line of the info screen and expects a zero store count.
        assertTrue(texts.toString(), texts.contains("Stores: 0"));
        back(s);
    }

    @Test
    public void z_exitAsksThenEnds() throws Exception {
        // Runs last by name. No must keep the app alive, and Yes must end it, detected when the
        // emulator's current MIDlet is no longer m.
        run(m.navigator, "Exit");
        choose("Confirmation", "No");
        assertFalse(isDestroyed());
        run(m.navigator, "Exit");
        choose("Confirmation", "Yes");
        assertTrue(Harness.waitFor(3000, new Harness.Cond() {
            public boolean ok() throws Exception {
                return isDestroyed();
            }
        }));
    }

    // ------------------------------------------------------------------ helpers

    /** After notifyDestroyed the emulator hands the display to its launcher. */
    static boolean isDestroyed() {
        return MIDletBridge.getCurrentMIDlet() != m;
    }

    static ValueRecord billingSmsResult(String number, String text) {
        // Fields are number, text and a zero byte in a ValueRecord with byte 4; d_ and o_ queue it
        // as request 19 and look for the text, in quotes, in the billing log.
        Vector f = new Vector();
        f.addElement(number);
        f.addElement(text);
        f.addElement(new Byte((byte) 0));
        return new ValueRecord((byte) 4, f);
    }

    /** Re-reads Harness.common's JAD from a resource, as a phone would install another JAD. */
    static void loadJad(String resource) throws Exception {
        // The JAD is private in Common, so it is reached by reflection, then cleared and refilled
        // in place rather than replaced.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        org.microemu.util.JadProperties jad = (org.microemu.util.JadProperties) f.get(Harness.common);
        InputStream in = AccountTest.class.getResourceAsStream(resource);
        try {
            jad.clear();
            jad.read(in);
        } finally {
            in.close();
        }
    }

    static Object get(Object o, String name) throws Exception {
        // Checks the object's class, then each superclass, so inherited private fields are found
        // too.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Vector labels(Vector commands) {
        Vector v = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            v.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return v;
    }

    /** Runs a screen command by its label, as the soft key menu does. */
    static void run(final BaseScreen screen, String label) throws Exception {
        Vector cmds = screen.getCommands();
        for (int i = 0; i < cmds.size(); i++) {
            final Command c = (Command) cmds.elementAt(i);
            if (label.equals(c.getLabel())) {
                // Calls the screen's listener with a null Displayable on the event thread; an
                // unknown label fails and lists the labels that do exist.
                ui(() -> ((CommandListener) screen).commandAction(c, null));
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels(cmds));
    }

    /** Selects an entry of the popup menu with this title on the current screen and presses Select. */
    static void choose(String title, String label) throws Exception {
        CommandPopup p = Harness.waitForMenu(current(), title, 5000);
        Vector l = StartupTest.labels(p);
        // Fails when the label is not among the popup's entries.
        int i = l.indexOf(label);
        assertTrue(label + " in " + l, i >= 0);
        p.selectedIndex = i;
        ok();
    }

    /** Runs on the emulator's event thread, where key presses and commands run, and waits for it. */
    static void ui(final Runnable r) throws Exception {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially queues the runnable behind pending UI events, and the latch lets the
        // calling test thread wait until it has run.
        m.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        // Waits at most 10 s, after which the test carries on whether or not the runnable
        // finished.
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    static void show(final BaseScreen s) throws Exception {
        ui(() -> s.show());
    }

    static void back(final BaseScreen s) throws Exception {
        ui(() -> s.goBack());
    }

    static void dismiss(final BaseScreen s) throws Exception {
        ui(() -> s.dismissMenu());
    }

    /** Presses Select on a message; the job's thread polls for the dismissal, so give it time to go on. */
    static void ok() throws Exception {
        Harness.key(-5);
        Thread.sleep(300);
    }

    static BaseScreen current() {
        return BaseScreen.canvas.currentScreen;
    }

    static BaseScreen waitScreen(final Class c) throws Exception {
        if (!Harness.waitFor(15000, new Harness.Cond() {
            public boolean ok() {
                // Needs the exact class, not a subclass, and the canvas must be on display.
                return current() != null && current().getClass() == c && BaseScreen.canvas.isShown();
            }
        })) {
            // The failure names the screen found instead, plus the title and text of its open
            // popup if there is one.
            throw new AssertionError("no " + c.getSimpleName() + ", but " + current()
                    + (current().menu == null ? "" : " with menu " + current().menu.title + ": " + current().menu.message));
        }
        return current();
    }

    static void waitOnline() throws Exception {
        if (!Harness.waitFor(15000, new Harness.Cond() {
            public boolean ok() {
                // State 1 is the connected state the tests wait for throughout.
                return m.networkManager.state == 1;
            }
        })) {
            throw new AssertionError("not online");
        }
    }

    static void waitIdle() throws Exception {
        if (!Harness.waitFor(15000, new Harness.Cond() {
            public boolean ok() {
                return m.networkManager.isIdle();
            }
        })) {
            throw new AssertionError("network still running");
        }
    }

    static void stopNetwork() throws Exception {
        // Waits for idle after disconnecting, so the next login starts on a quiet network manager.
        m.disconnect();
        waitIdle();
    }

    /** Logs alice in again (as the login form does) unless she is online. */
    /** Logs in and waits up to ms for the error that no server could be reached, then closes it. */
    static void loginCannotConnect(String user, String password, long ms) throws Exception {
        // Clears offline mode first, since a saved 1 keeps login from connecting at all, as d_
        // shows.
        ConfigStore.saveConfig("OFFLINEMODE", "0");
        m.login(user, password);
        assertEquals("Unable to connect to server. Please check network connection.",
                Harness.waitForMenu(m.navigator, "Error", ms).message);
        ok();
    }

    static void online() throws Exception {
        // Does nothing when ALICE is already connected, so tests can call it freely as a
        // precondition.
        if (m.networkManager.state == 1 && ALICE.equals(m.userName)) {
            return;
        }
        stopNetwork();
        // Clears offline mode for the same reason as loginCannotConnect.
        ConfigStore.saveConfig("OFFLINEMODE", "0");
        m.login(ALICE, "secret");
        waitOnline();
    }
}
