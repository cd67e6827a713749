/*
 * Edits a calendar appointment in a form with subject, location, start, end and notes fields.
 * setAppointment fills the fields from an existing Appointment, or from defaults when given null,
 * and then shows the form. Choosing the save command rejects an end before the start, copies the
 * fields back, stores and re-lists the appointment through CalendarScreen, and then goes back. The
 * duration field is shared by setAppointment and onItemFocused so that moving the start keeps the
 * span between start and end.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import morange.component.calendar.I;

public final class AppointmentForm extends SmartView {
    private TextItem subjectField;
    private TextItem locationField;
    private DateFieldItem startField;
    private DateFieldItem endField;
    private TextItem notesField;
    private Appointment appointment;
    private long startTime;
    private long endTime;
    /**
     * Current span between start and end in milliseconds. It starts at
     * CalendarScreen.defaultDurationMs, is replaced when an appointment with both times set is
     * loaded or the end field is focused, and is not reset for new appointments.
     */
    private long duration = CalendarScreen.defaultDurationMs;

    public AppointmentForm() {
        super("", null, false);
        subjectField = new TextItem(this, Lang.translate("Subject"), null, null, /*maxLen=*/150, TextField.ANY, /*compact=*/false, /*minWidth=*/0);
        locationField = new TextItem(this, Lang.translate("Location"), null, null, /*maxLen=*/150, TextField.ANY, /*compact=*/false, /*minWidth=*/0);
        startField = new DateFieldItem(this, Lang.translate("Start"), null, 0L, DateField.DATE_TIME);
        endField = new DateFieldItem(this, Lang.translate("End"), null, 0L, DateField.DATE_TIME);
        notesField = new TextItem(this, Lang.translate("Notes"), null, null, /*maxLen=*/500, TextField.ANY, /*compact=*/false, /*minWidth=*/0);
        addItem(subjectField);
        addItem(locationField);
        addItem(startField);
        addItem(endField);
        addItem(notesField);
        startPreparing();
    }

    public final void setAppointment(Appointment a) {
        setTitle(Lang.translate(a == null || a.isUnset() ? "New Appointment" : "Edit Appointment"));
        appointment = a;
        startTime = 0;
        endTime = 0;
        String subjectText = null;
        String locationText = null;
        String notesText = null;
        if (a != null) {
            subjectText = a.getString((byte) 1);
            // Long slot 0 holds the start and slot 1 the end, while string slots 1, 2 and 3 hold
            // subject, location and notes, matching the writes in saveAppointment.
            startTime = a.getLong((byte) 0);
            endTime = a.getLong((byte) 1);
            // Duration is taken only when both times are positive, so 10:00 to 11:30 gives 90
            // minutes; otherwise the previous duration stays.
            if (startTime > 0 && endTime > 0) {
                duration = endTime - startTime;
            }
            locationText = a.getString((byte) 2);
            a.lock();
            notesText = a.getString((byte) 3);
            a.unlock();
        } else {
            // A new appointment starts at DateUtil.halfHourEnd of the current time and lasts the
            // default duration.
            startTime = DateUtil.halfHourEnd(System.currentTimeMillis());
            endTime = startTime + CalendarScreen.defaultDurationMs;
        }
        subjectField.setValue(subjectText);
        locationField.setValue(locationText);
        startField.setValue(startTime);
        endField.setValue(endTime);
        notesField.setValue(notesText);
        show();
    }

    private boolean saveAppointment() {
        try {
            long start = startField.value;
            long end = endField.value;
            // The order check applies only when both times are set, so a zero time passes.
            // Returning false keeps the form open.
            if (start > 0 && end > 0 && start > end) {
                addMenu(Lang.translate("Reminder"), Lang.translate("End date should not be earlier than start date."), 1);
                return false;
            }
            // A null appointment means a new one with id -1. An existing one is first removed from
            // the CalendarScreen list so that addIfAbsent below re-adds it with its new values.
            if (appointment == null) {
                appointment = new Appointment(-1);
            } else {
                CalendarScreen.getInstance().removeFromList(appointment);
            }
            appointment.setString((byte) 1, subjectField.value);
            appointment.setString((byte) 2, locationField.value);
            appointment.setLong((byte) 0, start);
            appointment.setLong((byte) 1, end);
            appointment.setString((byte) 3, notesField.value);
            CalendarScreen.getInstance().addToStore(appointment, true);
            appointment.refreshView();
            CalendarScreen.getInstance().addIfAbsent(appointment);
            CalendarScreen.getInstance().updateAppointment(appointment);
            MORANGE.instance.navigator.refreshCurrentItem(false, true);
            return true;
        } catch (Exception e) {
            MORANGE.instance.log.logLine("SaveAppointment: " + e);
            addMenu(Lang.translate("Error"), Lang.translate("Could not save appointment."), 1);
            return false;
        }
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector out) {
        BaseScreen.addCommandSorted(out, saveCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == saveCommand) {
            // Matches and the appointment screen are updated only after a successful save, but the
            // command is consumed either way.
            if (saveAppointment()) {
                CalendarScreen.getInstance().updateMatches();
                AppointmentScreen.onAppointmentChanged(appointment);
                goBack();
            }
            return true;
        }
        return false;
    }

    public final void goBack() {
        // Clearing the appointment makes a later save, if setAppointment is not called first,
        // create a new appointment.
        appointment = null;
        super.goBack();
    }

    public final void onItemFocused(Widget focusedChild) {
        // With a 90-minute duration, focusing the start field at 14:00 sets the end to 15:30.
        if (focusedChild == startField) {
            // Keep the previous duration when the start changes
            endField.setValue(startField.value + duration);
        } else if (focusedChild == endField) {
            // Focusing the end field records the new span, which can be negative when the end
            // precedes the start; saveAppointment rejects that order.
            duration = endField.value - startField.value;
        }
    }
}
