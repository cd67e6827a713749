/*
 * Shows one date field on its own screen, lets the user set it, reset it to now, confirm it or
 * back out, and then returns to the screen that was current before. show appends the field, keeps
 * the listener and sets the starting date, and showSelf records the current screen before
 * switching to this form. commandAction later brings that screen back through restorePrevious. On
 * OK the listener gets the chosen time in milliseconds and is then cleared, so each show call
 * needs its own listener.
 */
package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DatePickerForm extends Form implements CommandListener
{
  private DateField dateField;
  private Command todayCommand = new Command(Lang.translate("Today"), Command.SCREEN, 2);
  public static final Command okCommand = new Command(Lang.translate("OK"), Command.OK, 1);
  public static final Command backCommand = new Command(Lang.translate("Back"), Command.BACK, 1000);
  private TimeListener resultListener;
  /**
   * Holds the screen this form replaced, or null; restorePrevious uses it and then clears it.
   */
  public Object previousDisplayable;

  public DatePickerForm(String title, int inputType)
  {
    super(title);
    addCommand(this.todayCommand);
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
    this.dateField = new DateField(null, inputType);
  }

  public final void show(long anchor, TimeListener onSelection)
  {
    append(this.dateField);
    this.resultListener = onSelection;
    // An anchor of 0 means no date was given, so the field starts at the current time; any other
    // value is read as milliseconds since the epoch.
    if (anchor == 0L)
      this.dateField.setDate(new Date());
    else {
      this.dateField.setDate(new Date(anchor));
    }
    showSelf();
  }

  public final void commandAction(Command action, Displayable source)
  {
    if (action == okCommand) {
      // When the previous screen converts to a SmartView, the screen switch and the listener call
      // are bracketed by adjustSuspendDepth(false) before and adjustSuspendDepth(true) after.
      SmartView refocusTask = IoUtil.asSmartView(this.previousDisplayable);
      if (refocusTask != null)
        refocusTask.adjustSuspendDepth(false);
      // The old screen is restored before the listener runs, so a listener that shows a new screen
      // is not replaced by that restore.
      restorePrevious();
      this.resultListener.onDateSelected(this.dateField.getDate().getTime());
      this.resultListener = null;
      if (refocusTask != null)
        refocusTask.adjustSuspendDepth(true);
    } else if (action == backCommand) {
      restorePrevious();
    } else if (action == this.todayCommand) {
      this.dateField.setDate(new Date());
    }
  }

  private void showSelf() {
    Displayable currentScreen = MORANGE.instance.display.getCurrent();
    // Returning early keeps previousDisplayable from pointing at this form, which would make
    // restorePrevious switch back to the same form.
    if (currentScreen == this) {
      return;
    }
    this.previousDisplayable = currentScreen;
    MORANGE.instance.display.setCurrent(this);
  }

  private void restorePrevious() {
    // With no remembered screen the navigator is asked to show with a null argument; a remembered
    // object that is not a Displayable is dropped and the screen stays as it is.
    if (this.previousDisplayable == null) {
      MORANGE.instance.navigator.showWithPrevious(null);
    } else if ((this.previousDisplayable instanceof Displayable)) {
      MORANGE.instance.display.setCurrent((Displayable)this.previousDisplayable);
    }
    this.previousDisplayable = null;
  }
}
