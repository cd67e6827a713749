/*
 * Edits email alert and sync options kept in EmailScreen's static fields. Each control starts from
 * the current static value. Save copies every value back to its static field and persists it in
 * ConfigStore, with checkboxes stored as "1" or "0". The audio option is shown and saved only when
 * the media player is ready.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.email.I;

public final class EmailSettings extends SmartView {

    private CheckBoxItem showIfHiddenField = new CheckBoxItem(this, Lang.translate("Show up app. if hidden"), EmailScreen.bringToForeground);
    private CheckBoxItem vibrateField = new CheckBoxItem(this, Lang.translate("Enable vibration"), EmailScreen.enableVibration);
    private CheckBoxItem backlightField = new CheckBoxItem(this, Lang.translate("Enable backlight flashing"), EmailScreen.enableBacklight);
    private CheckBoxItem audioField = new CheckBoxItem(this, Lang.translate("Enable audio alert"), EmailScreen.enableAudioAlert);
    private TextItem maxCountField;
    private CheckBoxItem pushField;

    public EmailSettings() {
        super(Lang.translate("Email Settings"), null, false);

        // The audio checkbox is hidden when there is no media player, and saveSettings then skips
        // it, so its stored value stays unchanged.
        audioField.setVisible(MORANGE.instance.isMediaPlayerReady());

        maxCountField = new TextItem(this, Lang.translate("Max email count") + " (" + Lang.translate("0=unlimited") + ")", null, String.valueOf(EmailScreen.maxEmailCount), 4, TextField.NUMERIC, false, 0);
        pushField = new CheckBoxItem(this, Lang.translate("Enable push email"), EmailScreen.enablePush);
        // Max count and push are added before the "New email alert" heading, so that only the four
        // alert checkboxes sit under it.
        addItem(maxCountField);
        addItem(pushField);

        addIndentedEntry(Lang.translate("New email alert"), 19);
        addItem(new SeparatorItem(this, 1));
        addItem(showIfHiddenField);
        addItem(vibrateField);
        addItem(backlightField);
        addItem(audioField);

        rebuildCommandItems();
    }

    private void saveSettings() {
        EmailScreen.bringToForeground = showIfHiddenField.checked;
        ConfigStore.saveConfig(EmailScreen.keyBringToForeground, EmailScreen.bringToForeground ? "1" : "0");
        EmailScreen.enableVibration = vibrateField.checked;
        ConfigStore.saveConfig(EmailScreen.keyEnableVibration, EmailScreen.enableVibration ? "1" : "0");
        EmailScreen.enableBacklight = backlightField.checked;
        ConfigStore.saveConfig(EmailScreen.keyEnableBacklight, EmailScreen.enableBacklight ? "1" : "0");
        if (MORANGE.instance.isMediaPlayerReady()) {
            EmailScreen.enableAudioAlert = audioField.checked;
            ConfigStore.saveConfig(EmailScreen.keyEnableAudioAlert, EmailScreen.enableAudioAlert ? "1" : "0");
        }
        // An empty field parses as "0", which the label calls unlimited, but the raw, possibly
        // empty, string is what gets stored. Non-numeric text would make parseInt throw out of
        // saveSettings before the push setting is saved.
        EmailScreen.maxEmailCount = Integer.parseInt(StringUtil.orDefault(maxCountField.value, "0"));
        ConfigStore.saveConfig(EmailScreen.keyMaxEmailCount, maxCountField.value);
        EmailScreen.enablePush = pushField.checked;
        ConfigStore.saveConfig(EmailScreen.keyEnablePush, EmailScreen.enablePush ? "1" : "0");
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector v) {
        addCommandSorted(v, saveCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == saveCommand) {
            saveSettings();
            goBack();
            return true;
        }
        return false;
    }

}
