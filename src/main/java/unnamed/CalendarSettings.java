/*
 * Builds a one-field settings screen for how many minutes before an event a calendar reminder is
 * shown. The field starts from the current CalendarScreen value. Saving writes the number back to
 * CalendarScreen and to ConfigStore, redraws the calendar rows and leaves the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.calendar.I;

public final class CalendarSettings extends SmartView {

    private TextItem intervalField = new TextItem(this, Lang.translate("Show reminder before events (minutes)"), null, String.valueOf(CalendarScreen.reminderMinutes), 4, TextField.NUMERIC, false, 0);
    public CalendarSettings() {
        super(Lang.translate("Calendar Settings"), null, false);

        addItem(intervalField);

        startPreparing();
    }

    /**
     * Any non-numeric or empty input makes parseInt throw before anything changes, so neither
     * memory nor the store is updated. If parsing succeeds but saving fails, the in-memory value
     * is already changed.
     */
    private void saveSettings() {
        try {
            CalendarScreen.reminderMinutes = Integer.parseInt(intervalField.value);
            ConfigStore.saveConfig(CalendarScreen.reminderMinutesKey, intervalField.value);
        }
        catch (Exception ignored) {
        }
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
            // The rows are redrawn after saving so they use the new reminder lead time.
            CalendarScreen.getInstance().refreshRows();
            goBack();
            return true;
        }
        return false;
    }

}
