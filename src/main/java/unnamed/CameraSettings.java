/*
 * Settings screen with one option list for the default picture size, its entries built from
 * bf.RESOLUTIONS. The save command writes the chosen index to config under CAM_DEFAULT_RESOLUTION,
 * copies it to bf.resolutionIndex and goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class CameraSettings extends SmartView {

    private OptionList resolutionItem;

    public CameraSettings() {
        super(Lang.translate("Camera Settings"), null, false);

        String[] names = new String[bf.RESOLUTIONS.length];
        // Index 0 is the Default entry, so the loop starts at 1 and row 0 of the table is never
        // shown.
        names[0] = Lang.translate("Default");
        for (int i = 1; i < names.length; i++) {
            names[i] = bf.RESOLUTIONS[i][0] + " x " + bf.RESOLUTIONS[i][1];
        }
        int selection = 0;
        try {
            selection = Integer.parseInt(ConfigStore.loadConfigOrDefault("CAM_DEFAULT_RESOLUTION", "0"));
        } catch (Exception ignored) {
        }
        // An unparseable or out-of-range stored value falls back to 0; e.g. a stored 7 with 5
        // entries selects Default.
        if (selection < 0 || selection >= names.length) {
            selection = 0;
        }
        resolutionItem = new OptionList(this, Lang.translate("Picture size"), names, null, selection);
        addItem(resolutionItem);

        startPreparing();
    }

    private void saveSettings() {
        int index = resolutionItem.selectedIndex;
        ConfigStore.saveConfig("CAM_DEFAULT_RESOLUTION", String.valueOf(index));
        bf.resolutionIndex = index;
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
