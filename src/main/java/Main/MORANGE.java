/*
 * Sets up and runs the MIDlet. The constructor reads application properties into public settings,
 * stores itself in the static instance field and creates the display, Communicator, main menu and
 * media player. The first startApp shows the status screen and starts a thread that runs run().
 * That thread waits for the canvas, builds the component list (through a selection screen on
 * low-memory devices, blocking on lock until onResult's worker notifies it), tests the network if
 * needed, then logs in. The login methods set the user through applyLogin, load each component's
 * per-user stores and start the Communicator, while activateComponents and deactivateComponents
 * pass connection changes to every component.
 */
package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.ChoiceScreen;
import unnamed.AppComponent;
import unnamed.CommandPopup;
import unnamed.ConfigStore;
import unnamed.SysInfoMessage;
import unnamed.Communicator;
import unnamed.DateUtil;
import unnamed.DebugScreen;
import unnamed.DelimitedTokenizer;
import unnamed.ComponentFactory;
import unnamed.IoUtil;
import unnamed.Images;
import unnamed.MediaPlayer;
import unnamed.Lang;
import unnamed.LoginForm;
import unnamed.MainMenuScreen;
import unnamed.MediaPlayerFactory;
import unnamed.NullHandler;
import unnamed.OptionItem;
import unnamed.RegionCodes;
import unnamed.RegistrationScreen;
import unnamed.ResultListener;
import unnamed.StatusScreen;
import unnamed.StringUtil;
import unnamed.UpgradeAccountForm;

public class MORANGE extends MIDlet
        implements Runnable, ResultListener {

    public MORANGE() {
        lastAlertTime = 0L;
        hashPassword = true;
        showPtr = true;
        domain = null;
        ptrKeepEmail = false;
        addCredit = false;
        showExpiry = false;
        showStartHelp = false;
        showStartRegLater = false;
        supportCamera = true;
        indicatorPosition = 0;
        loadedComponents = new Vector();
        initRequestSent = false;
        lock = new Object();
        // The static helpers such as addDomain read MORANGE.instance, so they need this
        // constructor to have run first.
        MORANGE.instance = this;
        componentsLoaded = false;
        userName = "";
        password = "";
        started = false;
        // Password hashing stays on unless the HashedPassword property is exactly "0".
        hashPassword = !StringUtil.equals(getAppProperty("HashedPassword"), "0");
        domain = getAppProperty("Domain");
        if (!StringUtil.isEmpty(domain)) {
            // A configured domain such as "corp.net" is stored as "@corp.net", so later suffix
            // checks and appends include the separator.
            domain = (new StringBuffer()).append("@").append(domain).toString();
        }
        // Comparing from the literal side means a missing property gives false rather than an
        // exception.
        ptrKeepEmail = "1".equals(getAppProperty("PtrKeepEmail"));
        showPtr = getPropertyOr("ShowPtr", "1").equals("1");
        keepAliveInterval = StringUtil.parseInt(super.getAppProperty("KeepAlive"), 10, 900000);
        wapPortalUrl = getAppProperty("WAPPortalUrl");
        wapPortalText = getAppProperty("WAPPortalText");
        addCredit = getPropertyOr("AddCredit", "0").equals("1");
        showExpiry = getPropertyOr("ShowExp", "0").equals("1");
        showStartHelp = getPropertyOr("ShowStartHelp", "0").equals("1");
        showStartRegLater = getPropertyOr("ShowStartRegLater", "1").equals("1");
        supportCamera = getPropertyOr("SupportCamera", "1").equals("1");
        Lang.loadLanguage();
        RegionCodes.loadRegions();
        new NullHandler();
        display = Display.getDisplay(this);
        networkManager = new Communicator(this);
        components = new Vector();
        navigator = new MainMenuScreen(this);
        // The player may be null; isMediaPlayerReady and playSound both check for that.
        mediaPlayer = MediaPlayerFactory.createPlayer();
        // The debug log is created in run(), so any code that logs before then finds it null.
        log = null;
    }

    // unsynchronized: popups schedule here under their screen's lock, which loadComponents takes under the MIDlet's
    public final Timer getTimer() {
        return timer;
    }

    /**
     * A missing or empty property gives the default, so a blank ShowPtr still counts as "1".
     */
    public final String getPropertyOr(String key, String defaultValue) {
        String value;
        if (StringUtil.isEmpty(value = getAppProperty(key))) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * After a pause, started stays true, so later calls only bring the current displayable back
     * and never start a second init thread.
     */
    public void startApp() {
        if (started) {
            refreshDisplay();
            return;
        } else {
            started = true;
            initialize();
            return;
        }
    }

    public final boolean isMediaPlayerReady() {
        if (mediaPlayer == null || !mediaPlayer.isReady()) {
            return false;
        } else {
            return true;
        }
    }

    private void playSound(String resource) {
        if (mediaPlayer != null) {
            mediaPlayer.playSound(resource);
        }
    }

    public final boolean isSpecialUser() {
        // Needs status 100 and bit 4 set in the flags: flags 5 passes, flags 3 does not.
        if (userStatus == 100 && (userFlags & 4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isGuest() {
        if (userStatus == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A name only counts as unregistered when it starts with '!', so an empty name counts as
     * registered here.
     */
    public final boolean isRegisteredUser() {
        if (!isUnregisteredName(userName)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUnregisteredName(String s) {
        if (!StringUtil.isEmpty(s) && s.startsWith("!")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Signals the user by vibration, backlight or sound, each for the given duration; a call that
     * asks for none of these does nothing at all.
     */
    public final void alert(int duration, boolean bringToFront, boolean vibrate, boolean flashBacklight, String sound) {
        if (!vibrate && StringUtil.isEmpty(sound) && !flashBacklight) {
            return;
        }
        Displayable displayable;
        // The display is brought to front before the throttle check, so it happens even when the
        // signal itself is suppressed.
        if (bringToFront && (displayable = display.getCurrent()) != null && !displayable.isShown()) {
            refreshDisplay();
        }
        // at most one alert every ten seconds
        if (System.currentTimeMillis() - lastAlertTime < 10000L) {
            return;
        }
        if (vibrate) {
            display.vibrate(duration);
        }
        if (flashBacklight) {
            display.flashBacklight(duration);
        }
        if (!StringUtil.isEmpty(sound)) {
            playSound(sound);
        }
        // The timestamp changes only when a signal actually fires; suppressed calls are dropped,
        // not queued.
        lastAlertTime = System.currentTimeMillis();
    }

    /**
     * Marks components as loaded, then opens stores and reads data for each component not yet in
     * loadedComponents. The check makes this safe to call from both applyLogin and initComponents:
     * each component loads once, for whatever userName is current at that moment.
     */
    public final synchronized void loadComponents() {
        componentsLoaded = true;
        for (int j = 0; j < components.size(); j++) {
            AppComponent component;
            if (!loadedComponents.contains(component = (AppComponent) components.elementAt(j))) {
                loadedComponents.addElement(component);
                component.openUserStores(userName);
                component.loadFromStore();
            }
        }
    }

    /**
     * The init request goes out at most once per MIDlet, on the first activation, before any
     * component hears onConnected; every later call only repeats the onConnected fan-out.
     */
    public final synchronized void activateComponents() {
        if (!initRequestSent) {
            sendInitRequest();
            initRequestSent = true;
        }
        for (int j = 0; j < components.size(); j++) {
            ((AppComponent) components.elementAt(j)).onConnected();
        }
    }

    public final void deactivateComponents() {
        for (int j = 0; j < components.size(); j++) {
            ((AppComponent) components.elementAt(j)).onDisconnected();
        }
    }

    private void sendInitRequest() {
        networkManager.sendRequest(null, 18, 0, new SysInfoMessage((byte) 3, null), null);
    }

    public static String addDomain(String user) {
        if (!StringUtil.isEmpty(MORANGE.instance.domain)) {
            if (user.endsWith(MORANGE.instance.domain)) {
                return user;
            } else {
                return (new StringBuffer()).append(user).append(MORANGE.instance.domain).toString();
            }
        }
        if (user.indexOf('@') >= 0) {
            return user;
        } else {
            return (new StringBuffer()).append(user).append(Lang.defaultEmailDomain).toString();
        }
    }

    /**
     * Unregistered names show a translated label. Otherwise the default e-mail domain is stripped,
     * but when a domain is configured and showPtr is off, the result is userName with the
     * configured domain stripped instead.
     */
    public final String getDisplayName() {
        if (isUnregisteredName(userName)) {
            return Lang.translate("Unregistered User");
        }
        String name = StringUtil.removeSuffix(userName, Lang.defaultEmailDomain);
        if (!StringUtil.isEmpty(domain) && !MORANGE.instance.showPtr) {
            name = StringUtil.removeSuffix(userName, domain);
        }
        return name;
    }

    /**
     * Unlike getDisplayName, this strips the configured domain whatever showPtr says.
     */
    public final String getUserNameWithoutDomain() {
        String name = StringUtil.removeSuffix(userName, Lang.defaultEmailDomain);
        if (!StringUtil.isEmpty(domain)) {
            name = StringUtil.removeSuffix(userName, domain);
        }
        return name;
    }

    public static void showLoginForm() {
        new LoginForm(null, null).show();
    }

    public static void showLoginForm(String user, String pass) {
        new LoginForm(user, pass).show();
    }

    public static void showRegistrationScreen(String user, String pass, String mobile) {
        new RegistrationScreen(user, pass, mobile).show();
    }

    public static void showUpgradeForm() {
        UpgradeAccountForm.showForm();
    }

    /**
     * Reuses a saved unregistered account, from UNREGISTERED_USERNAME and PASSWORD_<name>, with a
     * full login. Otherwise it makes a fresh '!' name with an empty password and only applies it
     * locally, without starting the network; that name is not saved here.
     */
    public final void loginUnregistered() {
        String savedName = ConfigStore.loadConfig("UNREGISTERED_USERNAME");
        String savedPassword = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(savedName).toString());
        if (StringUtil.isEmpty(savedName) || StringUtil.isEmpty(savedPassword)) {
            // unregistered users get a generated name starting with '!'
            userName = (new StringBuffer()).append("!").append(IoUtil.nextId()).toString();
            password = "";
            applyLogin(userName, password);
            return;
        } else {
            login(savedName, savedPassword);
            return;
        }
    }

    public final void disconnect() {
        // A logout message is sent only in state 1, the same state initComponents treats as
        // connected; stop runs in every case.
        if (networkManager.state == 1) {
            networkManager.sendLogout();
        }
        networkManager.stop();
    }

    /**
     * Credentials already in memory, from an earlier login or the presets applied in run(), take
     * priority and turn offline mode off. Otherwise the DEFAULT_USER account is tried, and with no
     * usable saved account the welcome screen is shown.
     */
    public final void loginSaved() {
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(password)) {
            ConfigStore.saveConfig("OFFLINEMODE", "0");
            login(userName, password);
            return;
        }
        String savedName = ConfigStore.loadConfig("DEFAULT_USER");
        String savedPassword = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(savedName).toString());
        if (StringUtil.isEmpty(savedName) || StringUtil.isEmpty(savedPassword)) {
            navigator.showWelcome();
            return;
        } else {
            login(savedName, savedPassword);
            return;
        }
    }

    /**
     * Accepts the user when the name is unregistered or the password matches the stored
     * PASSWORD_<user> entry. It then sets the credentials, selects the first menu item, shows the
     * menu and loads component stores. On a mismatch nothing changes and nothing is reported.
     */
    private void applyLogin(String user, String pass) {
        String storedPassword = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(user).toString());
        if (isUnregisteredName(user) || StringUtil.equals(storedPassword, pass)) {
            MORANGE.instance.userName = user;
            MORANGE.instance.password = pass;
            MORANGE.instance.navigator.selectItem(0);
            MORANGE.instance.navigator.setMenuVisible(true);
            loadComponents();
        }
    }

    /**
     * The local apply happens only before components are loaded, so a later login (such as a
     * reconnect) only hands credentials to the Communicator. With OFFLINEMODE set to "1" no
     * connection is started.
     */
    public final void login(String user, String pass) {
        if (!componentsLoaded) {
            applyLogin(user, pass);
        }
        if (!ConfigStore.loadConfig("OFFLINEMODE").equals("1")) {
            networkManager.setCredentials(user, pass);
            networkManager.start();
        }
    }

    /**
     * Loads a factory by name: option "chat" becomes class morange.component.chat.I. With create
     * true it returns getComponent(), otherwise releaseComponent(). Any failure, such as a missing
     * class or a failed cast, is logged and gives null.
     */
    private AppComponent createComponent(String className, boolean create) {
        try {
            ComponentFactory factory = (ComponentFactory) Class.forName((new StringBuffer()).append("morange.component.").append(className).toString()).newInstance();
            if (create) {
                return factory.getComponent();
            } else {
                return factory.releaseComponent();
            }
        } catch (Exception exception) {
            log.logLine((new StringBuffer()).append("[").append(className).append("] not supported.").toString());
        }
        return null;

    }

    private void removeComponent(AppComponent component) {
        if (components == null) {
            return;
        } else {
            components.removeElement(component);
            return;
        }
    }

    /**
     * Null results from createComponent and duplicates are ignored, so the vector holds each
     * component at most once.
     */
    private void addComponent(AppComponent component) {
        if (component == null) {
            return;
        }
        if (components.contains(component)) {
            return;
        } else {
            components.addElement(component);
            return;
        }
    }

    /**
     * Rebuilds the menu from the options: checked entries are created, added and timed in the log,
     * and unchecked ones are released and removed. ConfigStore is held open for the whole loop.
     */
    private void initComponents(Vector options) {
        ConfigStore.open();
        navigator.clearItems();
        int i = 0;

        while (true) {
            if (i >= options.size()) {
                break;
            }
            OptionItem option = (OptionItem) options.elementAt(i);
            if (option.isChecked()) {
                String name;
                long startTime = System.currentTimeMillis();
                // Shows for example "Loading chat" while that component is created.
                StatusScreen.getInstance().setStatus((new StringBuffer()).append(Lang.translate("Loading")).append(" ").append(name = (String) option.data).toString());
                AppComponent component = createComponent((new StringBuffer()).append(name).append(".I").toString(), true);
                addComponent(component);
                navigator.addItem(component);
                log.logLine((new StringBuffer()).append(name).append(": ").append(System.currentTimeMillis() - startTime).toString());
            } else {
                AppComponent component = createComponent((new StringBuffer()).append((String) option.data).append(".I").toString(), false);
                removeComponent(component);
                navigator.removeItem(component);
            }
            i++;
        }
        // The status screen is appended after all components, so it is always the last menu item;
        // run() relies on that when it selects the last index.
        StatusScreen.getInstance().active = true;
        StatusScreen.getInstance().setStatus(null);
        navigator.addItem(StatusScreen.getInstance());
        navigator.selectItem(0);
        navigator.refreshCurrentItem(true, true);
        ConfigStore.close();
        // When a user has already logged in, components that were just added get their stores
        // loaded now, and they are activated if the connection is already up.
        if (componentsLoaded) {
            loadComponents();
        }
        if (networkManager.state == 1) {
            activateComponents();
        }
    }

    /**
     * Called with the result of the component selection screen. The work runs on a new thread so
     * that the screen's callback returns at once.
     */
    public final void onResult(Vector selected) {
        new Thread() {

            public final void run() {
                StringBuffer stringbuffer = new StringBuffer();
                // Joins checked names with ';', so email and chat give "email;chat".
                for (int i = 0; i < selection.size(); i++) {
                    OptionItem optionitem = (OptionItem) selection.elementAt(i);
                    if (optionitem.isChecked()) {
                        stringbuffer.append((String) optionitem.data).append(';');
                    }
                }
                if (stringbuffer.length() > 0) {
                    stringbuffer.deleteCharAt(stringbuffer.length() - 1);
                } else {
                    // When nothing is checked, a single space is saved instead of an empty string.
                    stringbuffer.append(" ");
                }
                ConfigStore.saveConfig("SELECTED_COMPONENTS", stringbuffer.toString());
                MORANGE.initComponentsFor(owner, selection);
                // wake up run(), which waits for the component selection
                synchronized (MORANGE.getMonitor(owner)) {
                    MORANGE.getMonitor(owner).notifyAll();
                }
            }

            private final Vector selection;
            private final MORANGE owner;

            {
                owner = MORANGE.this;
                selection = selected;
            }
        }.start();
    }

    /**
     * Compares the heap the VM has allocated so far against 800000 bytes.
     */
    public static boolean hasEnoughMemory() {
        boolean v;
        if (Runtime.getRuntime().totalMemory() >= 800000L) {
            v = true;
        } else {
            v = false;
        }
        return v;
    }

    /**
     * This MIDlet is the listener, so the choice ends in onResult.
     */
    public final void selectComponents(Vector options, boolean withoutBack) {
        new ChoiceScreen(this, Lang.translate("Select components"), options, withoutBack, true).show();
    }

    /**
     * Builds one option per ';'-separated entry of the COMPONENTS property, labelled by the
     * translated token, with the translation of token plus "_" as its description. The saved
     * selection is used first, then defaultSelection, then every available component.
     */
    public final Vector getComponentList(String defaultSelection) {
        Vector vector = new Vector();
        String available = getAppProperty("COMPONENTS");
        DelimitedTokenizer delimitedtokenizer = new DelimitedTokenizer(available, ";");
        while (delimitedtokenizer.hasMoreElements()) {
            String token = delimitedtokenizer.nextToken();
            OptionItem optionitem;
            (optionitem = new OptionItem(null, Lang.translate(token), Lang.translate((new StringBuffer()).append(token).append("_").toString()), "", 2, null, null)).setData(token);
            vector.addElement(optionitem);
        }

        // Wrapping the list in ';' on both ends lets a lookup of ";name;" match whole entries
        // only: in ";email;rss;" the name "rs" finds no match.
        String selected = (new StringBuffer()).append(";").append(StringUtil.orDefault(ConfigStore.loadConfig("SELECTED_COMPONENTS"), StringUtil.isEmpty(defaultSelection) ? available : defaultSelection)).append(";").toString();
        for (int i = 0; i < vector.size(); i++) {
            OptionItem optionitem1;
            String name = (String) (optionitem1 = (OptionItem) vector.elementAt(i)).data;
            if (selected.indexOf((new StringBuffer()).append(";").append(name).append(";").toString()) >= 0) {
                optionitem1.setChecked(true);
            }
        }

        return vector;
    }

    /**
     * Body of the startup thread started by initialize; it blocks on screen polling, the component
     * choice and the network test before it logs in.
     */
    public void run() {
        // wait until the screen is ready
        do {
            if (BaseScreen.canvas.isShown()) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
        } while (true);
        MORANGE.instance.navigator.refreshAfterUpdate();
        if (log == null) {
            log = new DebugScreen();
        }
        MORANGE.instance.log.logLine((new StringBuffer()).append("Started at ").append(DateUtil.formatFull(System.currentTimeMillis())).toString());
        MORANGE.instance.log.logLine((new StringBuffer()).append("Version: ").append(Images.appVersion).toString());
        playSound("/m.amr");
        if (!hasEnoughMemory()) {
            // Low-memory devices must pick components, with email, rss, contact and chat
            // preselected and no back command. The thread then waits until onResult's worker has
            // built the components and notifies lock.
            selectComponents(getComponentList("email;rss;contact;chat"), true);
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (Exception exception1) {
                }
            }
        } else {
            initComponents(getComponentList(null));
        }
        // Selects the status screen, which initComponents always adds last.
        MORANGE.instance.navigator.selectItem(MORANGE.instance.navigator.components.size() - 1);
        do {
            if (MORANGE.instance.navigator.isIdle()) {
                break;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception exception2) {
            }
        } while (true);
        MORANGE.instance.navigator.showWithPrevious(null);
        // Preset credentials from the USERNAME and PASSWORD properties are used only on a device
        // where no LAST_USER has been saved. Both fields and the saved default account are filled,
        // so loginSaved picks them up.
        if (StringUtil.isEmpty(ConfigStore.loadConfig("LAST_USER"))) {
            String presetUser = StringUtil.normalize(MORANGE.instance.getAppProperty("USERNAME"));
            String presetPassword = StringUtil.normalize(MORANGE.instance.getAppProperty("PASSWORD"));
            if (!StringUtil.isEmpty(presetUser) && !StringUtil.isEmpty(presetPassword)) {
                userName = presetUser;
                password = presetPassword;
                ConfigStore.saveConfig("DEFAULT_USER", presetUser);
                ConfigStore.saveConfig("LAST_USER", presetUser);
                ConfigStore.saveConfig((new StringBuffer()).append("PASSWORD_").append(presetUser).toString(), presetPassword);
            }
        }
        // Detection runs only when no connection type is known yet. If it still finds none, the
        // welcome screen is shown and no login is tried.
        if (networkManager.supportedConnections == 0) {
            testNetwork(navigator);
        }
        if (networkManager.supportedConnections == 0) {
            navigator.showWelcome();
            return;
        } else {
            loginSaved();
            return;
        }
    }

    /**
     * Blocks the calling thread: it detects connection types behind a progress popup and lists
     * bits 1, 2 and 4 as secure, Internet and WAP. It picks connection type 2 when Internet works,
     * else type 1 when WAP works, then waits until the results menu is dismissed.
     */
    public final void testNetwork(BaseScreen screen) {
        CommandPopup popup = screen.showProgress(Lang.translate("Testing network connection"));
        networkManager.detectSupportedConnections(popup);
        screen.clearProgress();
        String types = "";
        String message = null;
        if (networkManager.supportedConnections == 0) {
            message = (new StringBuffer()).append(Lang.translate("Cannot detect a working network connection.")).append("\n").append(Lang.translate("Please configure your phone properly.")).toString();
        } else {
            message = (new StringBuffer()).append(Lang.translate("Supported connection types")).append(":\n").toString();
        }
        if (networkManager.supports(1)) {
            types = (new StringBuffer()).append(types).append(Lang.translate("Secure connection")).append("\n").toString();
        }
        if (networkManager.supports(2)) {
            types = (new StringBuffer()).append(types).append(Lang.translate("Internet")).append("\n").toString();
        }
        if (networkManager.supports(4)) {
            types = (new StringBuffer()).append(types).append(Lang.translate("WAP")).toString();
        }
        if (!StringUtil.isEmpty(types)) {
            message = (new StringBuffer()).append(message).append(types).toString();
        }
        if (networkManager.supports(2)) {
            networkManager.setConnectionType((byte) 2, false);
        } else if (networkManager.supports(4)) {
            networkManager.setConnectionType((byte) 1, false);
        }
        screen.addMenu(Lang.translate("Testing Results"), message, 1);
        // wait until the results menu is closed
        do {
            // The poll reads the main menu screen's menu field, whichever screen was passed in.
            if (MORANGE.instance.navigator.menu == null) {
                break;
            }
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        } while (true);
    }

    public final void initialize() {
        // The stored value is parsed as a byte, with 0 when nothing is saved.
        MORANGE.instance.indicatorPosition = Byte.parseByte(ConfigStore.loadConfigOrDefault("INDICATOR_POSITION", String.valueOf(0)));
        // The status screen is shown inactive at first; initComponents makes it active once the
        // components exist.
        StatusScreen.getInstance().active = false;
        StatusScreen.getInstance().show();
        // Startup work moves to a separate thread so startApp returns to the platform at once.
        new Thread(this).start();
    }

    public void pauseApp() {
        display.setCurrent(null);
        notifyPaused();
    }

    public final void refreshDisplay() {
        // Setting the current displayable again brings it back to the foreground.
        display.setCurrent(display.getCurrent());
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Set in the constructor; static helpers and several methods reach the MIDlet's state through
     * it.
     */
    public static MORANGE instance;
    /**
     * Time of the last alert that actually fired, in milliseconds; 0 lets the first alert through.
     */
    private long lastAlertTime;
    public Communicator networkManager;
    public MainMenuScreen navigator;
    public Timer timer = new Timer();
    public Display display;
    public MediaPlayer mediaPlayer;
    public DebugScreen log;
    private boolean started;
    /**
     * Active components in menu order; initComponents and addComponent keep it free of nulls and
     * duplicates.
     */
    private Vector components;
    /**
     * Becomes true on the first loadComponents call and never goes back; login and initComponents
     * branch on it.
     */
    private boolean componentsLoaded;
    public String userName;
    public String password;
    public String connectingUserName;
    public int userStatus;
    public int userFlags;
    public int balance;
    public long vipUntil;
    public long paymentDueDate;
    public boolean hashPassword;
    public boolean showPtr;
    public String domain;
    public boolean ptrKeepEmail;
    public boolean addCredit;
    public boolean showExpiry;
    public boolean showStartHelp;
    public boolean showStartRegLater;
    public String wapPortalUrl;
    public String wapPortalText;
    public boolean supportCamera;
    public byte indicatorPosition;
    public int keepAliveInterval;
    /**
     * Components whose per-user stores have been opened, so each is loaded only once.
     */
    private Vector loadedComponents;
    private boolean initRequestSent;
    /**
     * Monitor that run() waits on while the user chooses components.
     */
    private Object lock;

    /**
     * Lets the worker thread in onResult reach the private lock of the MIDlet that created it.
     */
    public static Object getMonitor(MORANGE morange) {
        return morange.lock;
    }

    /**
     * Lets onResult's worker thread call the private initComponents.
     */
    public static void initComponentsFor(MORANGE morange, Vector vector) {
        morange.initComponents(vector);
    }
}
