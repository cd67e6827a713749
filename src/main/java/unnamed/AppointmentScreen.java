/*
 * Shows one appointment's details as a read-only list with Edit and Delete commands. At most one
 * screen object exists at a time: it lives in the static instance, which show reuses and goBack
 * clears. fill empties the list and populate re-adds the rows, so onAppointmentChanged can rebuild
 * the screen in place. Editing and deletion are passed on to CalendarScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.calendar.I;

public final class AppointmentScreen extends SmartView{
private static AppointmentScreen instance;
private Appointment appointment;
private Command editCommand, deleteCommand;

public static synchronized void show(final Appointment appointment){
	final AppointmentScreen screen = instance == null ? new AppointmentScreen() : instance;
	screen.fill(appointment);
	screen.show();
}

/**
 * Null or empty strings add no row, so a missing field leaves no blank line.
 */
private void addLine(final String s){
	if(!StringUtil.isEmpty(s)){
		super.addStyledEntry(s, 50, -1, 0xE7E7E7);
	}
}

private AppointmentScreen(){
	super(Lang.translate("Appointment"), null, false);
	instance = this;
	this.editCommand = new Command(Lang.translate("Edit"), Command.SCREEN, 1);
	this.deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 2);
}

public static void onAppointmentChanged(final Appointment appointment){
	final AppointmentScreen instance=AppointmentScreen.instance;
	// This compares by reference, so only the exact object on display is rebuilt; an equal copy is
	// not.
	if(instance != null && instance.appointment == appointment){
		instance.reloadAppointment();
	}
}

private void populate(){
	final Appointment appointment = this.appointment;
	if(appointment != null){
		addLine(appointment.getString((byte) 1));
		addLine(appointment.getString((byte) 2));
		addLine(appointment.formatTimeRange(true, true, true, true));
		// The lock covers only the read of field 3, which is added as a plain row rather than a
		// styled one.
		appointment.lock();
		String s;
		if(!StringUtil.isEmpty(s = appointment.getString((byte) 3))){
			super.addSimpleEntry(s);
		}
		appointment.unlock();
		super.requestRepaint();
	}
}

private void fill(final Appointment appointment){
	super.clearItems();
	// A null argument still empties the list but leaves the previous appointment field as it was.
	if(appointment == null){
		return;
	}
	this.appointment = appointment;
	populate();
}

public final void goBack(){
	this.appointment = null;
	super.goBack();
	// This is cleared last so that the next show call builds a fresh screen instead of reusing
	// this one.
	instance = null;
}

public final String getHelpText(){
	return (I.getTitle());
}

public final void populateCommands(final Vector commands){
	BaseScreen.addCommandSorted(commands, this.editCommand);
	BaseScreen.addCommandSorted(commands, this.deleteCommand);
}

public final boolean handleCommand(final Command command){
	super.dismissMenu();
	final Appointment appointment = this.appointment;
	if(command == this.deleteCommand){
		if(appointment != null){
			// The answer comes back through the MenuCommand branch, where kind 2 deletes and kind
			// 3 only consumes the command.
			super.addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
		}
		return (true);
	}
	else if(command instanceof MenuCommand){
		final MenuCommand menuCommand = (MenuCommand) command;
		switch(menuCommand.kind){
			case 2:
				CalendarScreen.getInstance().deleteItem(appointment, true);
				goBack();
				return (true);
			case 3:
				return (true);
		}
		return (false);
	}
	else if(command == this.editCommand){
		CalendarScreen.getInstance().editAppointment(appointment);
		return (true);
	}
	return (false);
}

private void reloadAppointment(){
	fill(this.appointment);
}

}
