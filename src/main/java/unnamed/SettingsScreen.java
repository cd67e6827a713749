/*
 * Settings view. It builds checkbox and option items seeded from ConfigStore and MORANGE.instance,
 * groups them under Network and Display headings, and on Save writes them back. The commands are
 * save, components, and camera, which appears only when snapshots are supported. If saving changes
 * the connection type, an information menu opens, and its kind 1 command carrying networkItem
 * closes the screen; otherwise saving closes it at once.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class SettingsScreen extends SmartView {
    private CheckBoxItem autoLoginItem;
    private CheckBoxItem sslItem;
    private OptionList networkItem;
    private CheckBoxItem testNetworkItem;
    private OptionList indicatorItem;

    private Command componentsCommand;
    private Command cameraCommand;

    public SettingsScreen() {
        super(Lang.translate("Settings"), null, false);

        this.componentsCommand = new Command(Lang.translate("Components"), Command.SCREEN, SmartView.saveCommand.getPriority() + 1);
        this.cameraCommand = new Command(Lang.translate("Camera"), Command.SCREEN, SmartView.saveCommand.getPriority() + 2);

        // Auto-login starts checked when the stored DEFAULT_USER equals the current user name.
        this.autoLoginItem = new CheckBoxItem(this, Lang.translate("Auto login for me"), StringUtil.compare(ConfigStore.loadConfig("DEFAULT_USER"), MORANGE.instance.userName) == 0);
        this.sslItem = new CheckBoxItem(this, Lang.translate("Secure connection"), ConfigStore.loadConfig("USESSL").equals("1"));
        this.networkItem = Communicator.createConnectionTypeMenu(this);
        this.testNetworkItem = new CheckBoxItem(this, Lang.translate("Test network after restarting"), Communicator.noConnectionsSupported());
        this.indicatorItem = new OptionList(this, Lang.translate("Message indicator position"), 
            new String[] { Lang.translate("Top left"), Lang.translate("Top right") }, null, MORANGE.instance.indicatorPosition);

        addIndentedEntry(Lang.translate("Network"), 19);

        addItem(new SeparatorItem(this, SeparatorItem.STRAP));
        addItem(this.autoLoginItem);
        // The SSL box is listed only when the network manager supports 1, but saveSettings still
        // stores its state.
        if (MORANGE.instance.networkManager.supports(1)) {
            addItem(this.sslItem);
        }
        addItem(this.networkItem);
        addItem(this.testNetworkItem);

        addIndentedEntry(Lang.translate("Display"), 19);

        addItem(new SeparatorItem(this, SeparatorItem.STRAP));
        addItem(this.indicatorItem);

        // Called once so the SSL box's visibility matches the initial network choice before
        // preparing.
        onItemFocused(this.networkItem);
        startPreparing();
    }

    private void saveSettings() {
        // Unticking auto-login stores an empty user name.
        ConfigStore.saveConfig("DEFAULT_USER", (this.autoLoginItem.checked ? MORANGE.instance.userName : ""));

        // save indicator position
        int indicatorSelection = this.indicatorItem.selectedIndex;
        ConfigStore.saveConfig("INDICATOR_POSITION", String.valueOf(indicatorSelection));
        // The position is also applied in memory, so it takes effect without a restart.
        MORANGE.instance.indicatorPosition = (byte)indicatorSelection;

        ConfigStore.saveConfig("USESSL", (this.sslItem.checked ? "1" : "0"));
        if (this.testNetworkItem.checked) {
            // Ticking the test box resets the stored connection support.
            Communicator.resetSupportedConnections();
        }

        // Returns whether the connection type changed; only then is the restart notice shown
        // instead of leaving.
        boolean changed = MORANGE.instance.networkManager.selectConnectionType(networkItem, true);
        if (changed) {
            BaseScreen.canvas.currentScreen.addMenu(
                Lang.translate("Information"),
                Lang.translate("Changes will take effect after restarting."),
                1, networkItem
            );
        } else {
            goBack();
        }
    }

    public final String getHelpText() {
        return this.title;
    }

    public final void populateCommands(Vector cmdList) {
        BaseScreen.addCommandSorted(cmdList, this.componentsCommand);
        if (SnapshotSupport.isSnapshotSupported()) {
            BaseScreen.addCommandSorted(cmdList, this.cameraCommand);
        }
        BaseScreen.addCommandSorted(cmdList, SmartView.saveCommand);
    }

    /**
     * Returns true for handled commands, false for unknown ones and for MenuCommands of other
     * kinds.
     */
    public final boolean handleCommand(Command cmd) {
        if (cmd == SmartView.saveCommand) {
            saveSettings();
        }
        else if (cmd == this.componentsCommand) {
            goBack();
            MORANGE.instance.selectComponents(MORANGE.instance.getComponentList(null), false);
        }
        else if (cmd == this.cameraCommand) {
            SnapshotSupport.createCapture().showSettings();
        }
        else if (cmd instanceof MenuCommand) {
            MenuCommand mc = (MenuCommand)cmd;
            // Matches the kind 1 and networkItem passed to addMenu in saveSettings; only that
            // notice closes the screen.
            if (mc.kind == 1) {
                if (mc.data == this.networkItem) {
                    goBack();
                }
                return true;
            }
            return false;
        }
        else {
            return false;
        }
        return true;
    }

    public final void onItemFocused(Widget item) {
        if (item == this.networkItem) {
            // The SSL box is shown only while the first connection option is selected.
            this.sslItem.setVisible(this.networkItem.selectedIndex == 0);
        }
    }
}
