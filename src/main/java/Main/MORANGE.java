package Main;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.ChoiceScreen;
import unnamed.CalendarItemView;
import unnamed.CommandPopup;
import unnamed.ConfigStore;
import unnamed.ConnectionRequest;
import unnamed.Communicator;
import unnamed.DateUtil;
import unnamed.DebugScreen;
import unnamed.DelimitedTokenizer;
import unnamed.DualImageSource;
import unnamed.IoUtil;
import unnamed.Images;
import unnamed.KeyValueStore;
import unnamed.Lang;
import unnamed.LoginForm;
import unnamed.MainMenuScreen;
import unnamed.MediaPlayerFactory;
import unnamed.NullHandler;
import unnamed.OptionItem;
import unnamed.RegionCodes;
import unnamed.RegistrationScreen;
import unnamed.ResultListener;
import unnamed.SmartView;
import unnamed.StatusScreen;
import unnamed.StringUtil;
import unnamed.UpgradeAccountForm;
import unnamed.Widget;

public class MORANGE extends MIDlet
        implements Runnable, ResultListener {

    public MORANGE() {
        lastAlertTime = 0L;
        hasPassword = true;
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
        initialized = false;
        lock = new Object();
        MORANGE.instance = this;
        componentsLoaded = false;
        userName = "";
        password = "";
        started = false;
        hasPassword = !StringUtil.equals(getAppProperty("HashedPassword"), "0");
        domain = getAppProperty("Domain");
        if (!StringUtil.isEmpty(domain)) {
            domain = (new StringBuffer()).append("@").append(domain).toString();
        }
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
        RegionCodes.loadLanguage();
        new NullHandler();
        display = Display.getDisplay(this);
        networkManager = new Communicator(this);
        components = new Vector();
        navigator = new MainMenuScreen(this);
        notifier = MediaPlayerFactory.createPlayer();
        log = null;
    }

    // unsynchronized: popups schedule here under their screen's lock, which loadComponents takes under the MIDlet's
    public final Timer getTimer() {
        return timer;
    }

    public final String getPropertyOr(String s, String s1) {
        String s2;
        if (StringUtil.isEmpty(s2 = getAppProperty(s))) {
            return s1;
        } else {
            return s2;
        }
    }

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

    public final boolean isNotifierReady() {
        if (notifier == null || !notifier.isReady()) {
            return false;
        } else {
            return true;
        }
    }

    private void showNotice(String s) {
        if (notifier != null) {
            notifier.remove(s);
        }
    }

    public final boolean isSpecialUser() {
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

    public final void alert(int i, boolean flag, boolean flag1, boolean flag2, String s) {
        if (!flag1 && StringUtil.isEmpty(s) && !flag2) {
            return;
        }
        Displayable displayable;
        if (flag && (displayable = display.getCurrent()) != null && !displayable.isShown()) {
            refreshDisplay();
        }
        // at most one alert every ten seconds
        if (System.currentTimeMillis() - lastAlertTime < 10000L) {
            return;
        }
        if (flag1) {
            display.vibrate(i);
        }
        if (flag2) {
            display.flashBacklight(i);
        }
        if (!StringUtil.isEmpty(s)) {
            showNotice(s);
        }
        lastAlertTime = System.currentTimeMillis();
    }

    public final synchronized void loadComponents() {
        componentsLoaded = true;
        Vector vector = components;
        for (int j = 0; j < vector.size(); j++) {
            CalendarItemView calendaritemview;
            if (!loadedComponents.contains(calendaritemview = (CalendarItemView) vector.elementAt(j))) {
                loadedComponents.addElement(calendaritemview);
                calendaritemview.showMessage(userName);
                calendaritemview.onPause();
            }
        }
    }

    public final synchronized void activateComponents() {
        if (!initialized) {
            sendInitRequest();
            initialized = true;
        }
        Vector vector = components;
        for (int j = 0; j < vector.size(); j++) {
            ((CalendarItemView) vector.elementAt(j)).onShow();
        }
    }

    public final void updateComponents() {
        Vector vector = components;
        for (int j = 0; j < vector.size(); j++) {
            ((CalendarItemView) vector.elementAt(j)).onHide();
        }
    }

    private void sendInitRequest() {
        networkManager.sendRequest(null, 18, 0, new ConnectionRequest((byte) 3, null), null);
    }

    public static String addDomain(String s) {
        if (!StringUtil.isEmpty(MORANGE.instance.domain)) {
            if (s.endsWith(MORANGE.instance.domain)) {
                return s;
            } else {
                return (new StringBuffer()).append(s).append(MORANGE.instance.domain).toString();
            }
        }
        if (s.indexOf('@') >= 0) {
            return s;
        } else {
            return (new StringBuffer()).append(s).append(Lang.defaultEmailDomain).toString();
        }
    }

    public final String getDisplayName() {
        if (isUnregisteredName(userName)) {
            return Lang.translate("Unregistered User");
        }
        String s = StringUtil.removeSuffix(userName, Lang.defaultEmailDomain);
        if (!StringUtil.isEmpty(domain) && !MORANGE.instance.showPtr) {
            s = StringUtil.removeSuffix(userName, domain);
        }
        return s;
    }

    public final String getFullUserName() {
        String s = StringUtil.removeSuffix(userName, Lang.defaultEmailDomain);
        if (!StringUtil.isEmpty(domain)) {
            s = StringUtil.removeSuffix(userName, domain);
        }
        return s;
    }

    public static void showAboutDialog() {
        ((SmartView) new LoginForm(null, null)).show();
    }

    public static void showMessageDialog(String s, String s1) {
        ((SmartView) new LoginForm(s, s1)).show();
    }

    public static void showConfirmDialog(String s, String s1, String s2) {
        ((SmartView) new RegistrationScreen(s, s1, s2)).show();
    }

    public static void flushStore() {
        UpgradeAccountForm.show3();
    }

    public final void loginUnregistered() {
        String s = ConfigStore.loadConfig("UNREGISTERED_USERNAME");
        String s1 = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(s).toString());
        if (StringUtil.isEmpty(s) || StringUtil.isEmpty(s1)) {
            // unregistered users get a generated name starting with '!'
            userName = (new StringBuffer()).append("!").append(IoUtil.nextId()).toString();
            password = "";
            applyLogin(userName, password);
            return;
        } else {
            login(s, s1);
            return;
        }
    }

    public final void reconnect() {
        if (networkManager.state == 1) {
            networkManager.sendPing();
        }
        networkManager.stop();
    }

    public final void loginSaved() {
        if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(password)) {
            ConfigStore.saveConfig("OFFLINEMODE", "0");
            login(userName, password);
            return;
        }
        String s = ConfigStore.loadConfig("DEFAULT_USER");
        String s1 = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(s).toString());
        if (StringUtil.isEmpty(s) || StringUtil.isEmpty(s1)) {
            navigator.showWelcome();
            return;
        } else {
            login(s, s1);
            return;
        }
    }

    private void applyLogin(String s, String s1) {
        String s2 = ConfigStore.loadConfig((new StringBuffer()).append("PASSWORD_").append(s).toString());
        if (isUnregisteredName(s) || StringUtil.equals(s2, s1)) {
            MORANGE morange = MORANGE.instance;
            MORANGE morange1 = MORANGE.instance;
            morange1.userName = s;
            morange1.password = s1;
            morange.navigator.selectItem(0);
            morange.navigator.setMenuVisible(true);
            loadComponents();
        }
    }

    public final void login(String s, String s1) {
        if (!componentsLoaded) {
            applyLogin(s, s1);
        }
        if (!ConfigStore.loadConfig("OFFLINEMODE").equals("1")) {
            networkManager.setCredentials(s, s1);
            networkManager.start();
        }
    }

    private CalendarItemView createComponent(String s, boolean flag) {
        try {
            DualImageSource dualimagesource = (DualImageSource) Class.forName((new StringBuffer()).append("morange.component.").append(s).toString()).newInstance();
            if (flag) {
                return dualimagesource.getNormalIcon();
            } else {
                return dualimagesource.getSelectedIcon();
            }
        } catch (Exception exception) {
            log.logLine((new StringBuffer()).append("[").append(s).append("] not supported.").toString());
        }
        return null;

    }

    private void removeComponent(CalendarItemView calendaritemview) {
        if (components == null) {
            return;
        } else {
            components.removeElement(calendaritemview);
            return;
        }
    }

    private void addComponent(CalendarItemView calendaritemview) {
        if (calendaritemview == null) {
            return;
        }
        if (components.contains(calendaritemview)) {
            return;
        } else {
            components.addElement(calendaritemview);
            return;
        }
    }

    private void initComponents(Vector vector) {
        ConfigStore.open();
        navigator.clearItems();
        int i = 0;

        while (true) {
            if (i >= vector.size()) {
                break;
            }
            OptionItem optionitem = (OptionItem) vector.elementAt(i);
            Widget widget = optionitem;
            if (optionitem.isChecked()) {
                String s;
                long l = System.currentTimeMillis();
                StatusScreen.getInstance().setStatus((new StringBuffer()).append(Lang.translate("Loading")).append(" ").append(s = (String) widget.data).toString());
                CalendarItemView calendaritemview = createComponent((new StringBuffer()).append(s).append(".I").toString(), true);
                addComponent(calendaritemview);
                navigator.addItem(calendaritemview);
                long l1 = System.currentTimeMillis();
                log.logLine((new StringBuffer()).append(s).append(": ").append(l1 - l).toString());
            } else {
                CalendarItemView calendaritemview1 = createComponent((new StringBuffer()).append((String) widget.data).append(".I").toString(), false);
                removeComponent(calendaritemview1);
                navigator.removeItem(calendaritemview1);
            }
            i++;
        }
        StatusScreen.getInstance().active = true;
        StatusScreen.getInstance().setStatus(null);
        navigator.addItem((CalendarItemView) StatusScreen.getInstance());
        navigator.selectItem(0);
        navigator.closeCurrentItem(true, true);
        ConfigStore.close();
        if (componentsLoaded) {
            loadComponents();
        }
        if (networkManager.state == 1) {
            activateComponents();
        }
    }

    public final void onResult(Vector vector) {
        new Thread() {

            public final void run() {
                Vector vector1 = new Vector();
                StringBuffer stringbuffer = new StringBuffer();
                for (int i = 0; i < selection.size(); i++) {
                    OptionItem optionitem = (OptionItem) selection.elementAt(i);
                    Widget widget = optionitem;
                    if (optionitem.isChecked()) {
                        stringbuffer.append((String) widget.data).append(';');
                    }
                }
                if (stringbuffer.length() > 0) {
                    stringbuffer.deleteCharAt(stringbuffer.length() - 1);
                } else {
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
                selection = vector;
            }
        }.start();
    }

    public static boolean hasEnoughMemory() {
        boolean v;
        if (Runtime.getRuntime().totalMemory() >= 800000L) {
            v = true;
        } else {
            v = false;
        }
        return v;
    }

    public final void selectComponents(Vector vector, boolean flag) {
        ((SmartView) new ChoiceScreen(this, Lang.translate("Select components"), vector, flag, true)).show();
    }

    public final Vector getComponentList(String s) {
        Vector vector = new Vector();
        String s1 = getAppProperty("COMPONENTS");
        DelimitedTokenizer delimitedtokenizer = new DelimitedTokenizer(s1, ";");
        while (delimitedtokenizer.hasMoreElements()) {
            String token = delimitedtokenizer.nextToken();
            OptionItem optionitem;
            (optionitem = new OptionItem(null, Lang.translate(token), Lang.translate((new StringBuffer()).append(token).append("_").toString()), "", 2, null, null)).setData((Object) token);
            vector.addElement(optionitem);
        }

        String s2 = (new StringBuffer()).append(";").append(StringUtil.orDefault(ConfigStore.loadConfig("SELECTED_COMPONENTS"), StringUtil.isEmpty(s) ? s1 : s)).append(";").toString();
        for (int i = 0; i < vector.size(); i++) {
            OptionItem optionitem1;
            String s3 = (String) (optionitem1 = (OptionItem) vector.elementAt(i)).data;
            if (s2.indexOf((new StringBuffer()).append(";").append(s3).append(";").toString()) >= 0) {
                optionitem1.setChecked(true);
            }
        }

        return vector;
    }

    public void run() {
        // wait until the screen is ready
        do {
            if (BaseScreen.canvas.isShown()) {
                break;
            }
            try {
                Thread.currentThread();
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
        showNotice("/m.amr");
        if (!hasEnoughMemory()) {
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
        MORANGE.instance.navigator.selectItem(MORANGE.instance.navigator.items3.size() - 1);
        do {
            if (MORANGE.instance.navigator.isIdle()) {
                break;
            }
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (Exception exception2) {
            }
        } while (true);
        ((BaseScreen) MORANGE.instance.navigator).showWithPrevious((Object) null);
        if (StringUtil.isEmpty(ConfigStore.loadConfig("LAST_USER"))) {
            String s = StringUtil.normalize(MORANGE.instance.getAppProperty("USERNAME"));
            String s1 = StringUtil.normalize(MORANGE.instance.getAppProperty("PASSWORD"));
            if (!StringUtil.isEmpty(s) && !StringUtil.isEmpty(s1)) {
                userName = s;
                password = s1;
                ConfigStore.saveConfig("DEFAULT_USER", s);
                ConfigStore.saveConfig("LAST_USER", s);
                ConfigStore.saveConfig((new StringBuffer()).append("PASSWORD_").append(s).toString(), s1);
            }
        }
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

    public final void testNetwork(BaseScreen screen) {
        CommandPopup popup = screen.showProgress(Lang.translate("Testing network connection"));
        networkManager.detectSupportedConnections(popup);
        screen.clearProgress();
        String s = "";
        String s1 = null;
        if (networkManager.supportedConnections == 0) {
            s1 = (new StringBuffer()).append(Lang.translate("Cannot detect a working network connection.")).append("\n").append(Lang.translate("Please configure your phone properly.")).toString();
        } else {
            s1 = (new StringBuffer()).append(Lang.translate("Supported connection types")).append(":\n").toString();
        }
        if (networkManager.supports(1)) {
            s = (new StringBuffer()).append(s).append(Lang.translate("Secure connection")).append("\n").toString();
        }
        if (networkManager.supports(2)) {
            s = (new StringBuffer()).append(s).append(Lang.translate("Internet")).append("\n").toString();
        }
        if (networkManager.supports(4)) {
            s = (new StringBuffer()).append(s).append(Lang.translate("WAP")).toString();
        }
        if (!StringUtil.isEmpty(s)) {
            s1 = (new StringBuffer()).append(s1).append(s).toString();
        }
        if (networkManager.supports(2)) {
            networkManager.setConnectionType((byte) 2, false);
        } else if (networkManager.supports(4)) {
            networkManager.setConnectionType((byte) 1, false);
        }
        screen.addMenu(Lang.translate("Testing Results"), s1, 1);
        // wait until the results menu is closed
        do {
            if (((BaseScreen) MORANGE.instance.navigator).menu == null) {
                break;
            }
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        } while (true);
    }

    public final void initialize() {
        MORANGE morange = MORANGE.instance;
        morange.indicatorPosition = Byte.parseByte(ConfigStore.loadConfigOrDefault("INDICATOR_POSITION", String.valueOf(0)));
        StatusScreen.getInstance().active = false;
        ((BaseScreen) StatusScreen.getInstance()).show();
        new Thread(this).start();
    }

    public void pauseApp() {
        display.setCurrent(null);
        notifyPaused();
    }

    public final void refreshDisplay() {
        display.setCurrent(display.getCurrent());
    }

    public void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    public static MORANGE instance;
    private long lastAlertTime;
    public Communicator networkManager;
    public MainMenuScreen navigator;
    public Timer timer = new Timer();
    public Display display;
    public KeyValueStore notifier;
    public DebugScreen log;
    private boolean started;
    private Vector components;
    private boolean componentsLoaded;
    public String userName;
    public String password;
    public String pendingMessage;
    public int userStatus;
    public int userFlags;
    public int retryCount;
    public long lastSyncTime;
    public long idleTimeout;
    public boolean hasPassword;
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
    private Vector loadedComponents;
    private boolean initialized;
    private Object lock;

    public static Object getMonitor(MORANGE morange) {
        return morange.lock;
    }

    public static void initComponentsFor(MORANGE morange, Vector vector) {
        morange.initComponents(vector);
    }
}
