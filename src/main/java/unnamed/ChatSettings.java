/*
 * Shows a settings form of six check boxes for chat options, each seeded from the matching static
 * flag on ChatAccounts. On Save it copies every box back to its flag, persists that flag through
 * ConfigStore as "1" or "0", and returns to the previous view. The audio alert box starts checked
 * only when both the stored flag is on and the media player reports ready, and it is written back
 * only while the player is ready.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.chat.I;

public final class ChatSettings extends SmartView {

    private CheckBoxItem autoLoginItem = new CheckBoxItem(this, Lang.translate("Auto login for me"), ChatAccounts.autoLogin);
    private CheckBoxItem saveHistoryItem = new CheckBoxItem(this, Lang.translate("Save chat history"), ChatAccounts.saveHistory);
    private CheckBoxItem showHiddenItem = new CheckBoxItem(this, Lang.translate("Show up app. if hidden"), ChatAccounts.foregroundEnabled);
    private CheckBoxItem vibrationItem = new CheckBoxItem(this, Lang.translate("Enable vibration"), ChatAccounts.vibrationEnabled);
    private CheckBoxItem backlightItem = new CheckBoxItem(this, Lang.translate("Enable backlight flashing"), ChatAccounts.backlightEnabled);
    private CheckBoxItem audioAlertItem = new CheckBoxItem(this, Lang.translate("Enable audio alert"), ChatAccounts.audioAlertEnabled);

    public ChatSettings() {
        super(Lang.translate("Chat Settings"), null, false);
        // Overrides the field initializer, so with no ready media player the box starts unchecked
        // even when the stored flag is true.
        this.audioAlertItem.checked = ChatAccounts.audioAlertEnabled && MORANGE.instance.isMediaPlayerReady();
        super.addItem(this.autoLoginItem);
        super.addItem(this.saveHistoryItem);
        super.addIndentedEntry(Lang.translate("Alerts"), 19);
        super.addItem(new SeparatorItem(this, 1));
        super.addItem(this.showHiddenItem);
        super.addItem(this.vibrationItem);
        super.addItem(this.backlightItem);
        super.addItem(this.audioAlertItem);
        super.rebuildCommandItems();
    }

    private void saveSettings() {
        ChatAccounts.foregroundEnabled = this.showHiddenItem.checked;
        ConfigStore.saveConfig(ChatAccounts.foregroundKey, ChatAccounts.foregroundEnabled ? "1" : "0");
        ChatAccounts.vibrationEnabled = this.vibrationItem.checked;
        ConfigStore.saveConfig(ChatAccounts.vibrationKey, ChatAccounts.vibrationEnabled ? "1" : "0");
        ChatAccounts.backlightEnabled = this.backlightItem.checked;
        ConfigStore.saveConfig(ChatAccounts.backlightKey, ChatAccounts.backlightEnabled ? "1" : "0");
        // When the player is not ready, the audio flag and its stored value are left as they were.
        // A box shown unchecked only because the player is missing therefore never overwrites the
        // saved choice.
        if(MORANGE.instance.isMediaPlayerReady()) {
            ChatAccounts.audioAlertEnabled = this.audioAlertItem.checked;
            ConfigStore.saveConfig(ChatAccounts.audioAlertKey, ChatAccounts.audioAlertEnabled ? "1" : "0");
        }
        ChatAccounts.autoLogin = this.autoLoginItem.checked;
        ConfigStore.saveConfig(ChatAccounts.autoLoginKey, ChatAccounts.autoLogin ? "1" : "0");
        ChatAccounts.saveHistory = this.saveHistoryItem.checked;
        ConfigStore.saveConfig(ChatAccounts.saveHistoryKey, ChatAccounts.saveHistory ? "1" : "0");
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector commands) {
        addCommandSorted(commands, SmartView.saveCommand);
    }

    /**
     * Save persists every box and then leaves the view. Any other command returns false so that it
     * is handled elsewhere.
     */
    public final boolean handleCommand(Command cmd) {
        if (cmd == SmartView.saveCommand) {
            saveSettings();
            goBack();
            return true;
        }
        return false;
    }
}
