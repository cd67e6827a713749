/*
 * Shows the login form, fills the username from the argument or the last saved user, and on Login
 * stores the chosen options in ConfigStore before running app.login on a new thread. Focus changes
 * on the username and the connection type adjust which options are visible. Leaving through login
 * does not resume the navigator, while goBack does.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends SmartView
        implements Runnable {
    private MORANGE app = MORANGE.instance;
    /**
     * Takes the same priority as the OK command.
     */
    private Command loginCommand = new Command(Lang.translate("Login"), Command.SCREEN, okCommand.getPriority());
    private CheckBoxItem autoLoginBox;
    private CheckBoxItem sslBox;
    private CheckBoxItem offlineBox;
    private TextItem usernameField;
    private TextItem passwordField;
    private OptionList connectionTypeChoice;
    private CheckBoxItem vipBox;
    private String pendingUser;
    private String pendingPassword;

    public LoginForm(String user, String pass) {
        super(Lang.translate("Login"), null, false);
        int max = Math.max(font.stringWidth(Lang.translate("Username")),
                font.stringWidth(Lang.translate("Password")));

        String username = "";
        if (!StringUtil.isEmpty(user))
            username = user;
        else
            username = ConfigStore.loadConfig("LAST_USER");
        // The name is shown without the default domain or the app domain; login adds the domain
        // back with MORANGE.addDomain.
        username = StringUtil.removeSuffix(username, Lang.defaultEmailDomain);
        username = StringUtil.removeSuffix(username, Lang.defaultEmailDomain);

        if (!StringUtil.isEmpty(app.domain))
            username = StringUtil.removeSuffix(username, app.domain);

        // UI components and options
        this.usernameField = new TextItem(this, Lang.translate("Username"), null, username, 64,
                TextField.EMAILADDR | TextField.NON_PREDICTIVE, true, max);
        this.passwordField = new TextItem(this, Lang.translate("Password"), null, pass, 16,
                TextField.PASSWORD | TextField.NON_PREDICTIVE, true, max);
        this.vipBox = new CheckBoxItem(this, Lang.translate("VIP account"), false);
        this.autoLoginBox = new CheckBoxItem(this, Lang.translate("Auto login for me"), true);
        this.sslBox = new CheckBoxItem(this, Lang.translate("Secure connection"),
                ConfigStore.loadConfig("USESSL").equals("1"));
        this.offlineBox = new CheckBoxItem(this, Lang.translate("Do not connect to server"), false);
        this.connectionTypeChoice = Communicator.createConnectionTypeMenu(this);

        // Add components to display
        addItem(this.usernameField);
        if ((!StringUtil.isEmpty(app.domain)) && (app.showPtr)) {
            // Indents the domain hint by two plus the label column width in spaces; a 60 pixel
            // column with 4 pixel spaces gives 17 spaces.
            addSimpleEntry(new StringBuffer().append(StringUtil.repeat(' ', 2 + max / font.charWidth(' ')))
                    .append(app.domain).toString());
        }
        addItem(this.passwordField);
        addHeaderItem();
        addItem(this.vipBox);
        // The VIP choice is hidden when the VIP server property equals the normal server.
        if (StringUtil.equals(app.getAppProperty("SERVER_VIP"), app.getAppProperty("SERVER")))
            this.vipBox.setVisible(false);
        addItem(this.autoLoginBox);
        if (MORANGE.instance.networkManager.supports(1))
            addItem(this.sslBox);
        addItem(this.offlineBox);
        addHeaderItem();
        addItem(this.connectionTypeChoice);
        startPreparing();
        // Calling the focus handler for both items sets the initial offline and SSL visibility and
        // the VIP check from saved settings.
        onItemFocused(this.usernameField);
        onItemFocused(this.connectionTypeChoice);
    }

    /**
     * Rejects an empty name or password with a reminder. Otherwise the lower-cased name gets its
     * domain, each checkbox is stored as 1 or 0, DEFAULT_USER gets the name with auto login or an
     * empty value without it, and the form closes before the login thread starts.
     */
    private boolean login() {
        String name = this.usernameField.value.toLowerCase();
        String pass = this.passwordField.value;

        if ((StringUtil.isEmpty(name)) || (StringUtil.isEmpty(pass))) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please input username and password."), 1);
            return false;
        }
        name = MORANGE.addDomain(name);
        ConfigStore.saveConfig("LAST_USER", name);
        ConfigStore.saveConfig("DEFAULT_USER", this.autoLoginBox.checked ? name : "");
        ConfigStore.saveConfig("IS_VIP_" + name, this.vipBox.checked ? "1" : "0");
        ConfigStore.saveConfig("USESSL", this.sslBox.checked ? "1" : "0");
        ConfigStore.saveConfig("OFFLINEMODE", this.offlineBox.checked ? "1" : "0");
        // Kept in fields because run reads them on the new thread.
        this.pendingUser = name;
        this.pendingPassword = pass;
        MORANGE.instance.networkManager.selectConnectionType(this.connectionTypeChoice, false);
        closeForm();
        new Thread(this).start();
        return true;
    }

    public final void goBack() {
        super.goBack();
        this.app.navigator.resume();
    }

    /**
     * Unlike goBack, leaves without resuming the navigator.
     */
    private void closeForm() {
        super.goBack();
    }

    public final String getHelpText() {
        return this.title;
    }

    public final void populateCommands(Vector cmds) {
        BaseScreen.addCommandSorted(cmds, this.loginCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == this.loginCommand) {
            login();
            return true;
        }
        return false;
    }

    public final void run() {
        app.login(this.pendingUser, this.pendingPassword);
    }

    public final void onItemFocused(Widget item) {
        if (item == this.usernameField) {
            String name;
            if (StringUtil.isEmpty(name = this.usernameField.value)) {
                this.offlineBox.setVisible(false);
                return;
            }
            // Offline mode is only offered when a password is stored for this user
            this.offlineBox.setVisible(!StringUtil.isEmpty(ConfigStore.loadConfig("PASSWORD_" + MORANGE.addDomain(name))));
            // The VIP check follows the value saved for this user at an earlier login.
            this.vipBox.checked = ConfigStore.loadConfig("IS_VIP_" + MORANGE.addDomain(name)).equals("1");
        } else if (item == this.connectionTypeChoice) {
            // The secure connection box shows only for the first connection type.
            this.sslBox.setVisible(this.connectionTypeChoice.selectedIndex == 0);
        }
    }
}
