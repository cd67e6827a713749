/*
 * Runs the calendar: a singleton list screen of appointments that shows either every appointment
 * or a single day, filling the free hours of that day with empty slot items that open a blank
 * form. Appointment changes go out as bundle messages under type 10, and bundles received under
 * the same type are merged into the store and the list. A timer task refreshes the three next
 * appointments every minute, and those feed the dashboard rows and the indicator icon. The
 * constructor registers the timer task, the message processor and the indicator, and closeInstance
 * removes all three.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Image;

import morange.component.calendar.I;

public final class CalendarScreen extends ItemListScreen implements AppComponent, TimeListener, MessageHandler, Indicator {
   public static CalendarScreen instance = null;
   private MORANGE mainMidlet;
   private Command cmdDash;
   private Command cmdChangeDate;
   private Command cmdShowAll;
   private Command cmdDayView;
   private Command cmdToday;
   private Command cmdSettingsDash;
   private Command cmdSettings;
   private Vector dashboardRows;
   public static String reminderMinutesKey = "CALENDAR_REMINDER_MINUTES";
   /**
    * Minutes before an appointment's start at which needsAttention turns true; it is loaded once
    * in the static initializer.
    */
   public static int reminderMinutes;
   /**
    * Length given to every empty slot, set to 30 minutes in the static initializer.
    */
   public static int defaultDurationMs;
   public TimerTask refreshTask;
   /**
    * The next three appointments from now, rebuilt by refreshNextAppointments; the array also
    * serves as the lock for these two arrays.
    */
   private Appointment[] nextAppointments;
   private String[] nextAppointmentLabels;

   private CalendarScreen() {
      super(Lang.translate("CCalendar"), -1);
      this.nextAppointments = new Appointment[3];
      this.nextAppointmentLabels = new String[3];
      instance = this;
      this.mainMidlet = MORANGE.instance;
      // A search id of -1 means all appointments, and any other value is the start of the day that
      // is shown.
      super.searchQuery = new SearchQuery(DateUtil.dayStart(System.currentTimeMillis()));
      this.dashboardRows = null;
      super.showCount = false;
      // Priorities are offsets from the back command, so the menu order is separator, Today,
      // Change date, Show all or Day view, separator, Settings; Show all and Day view share a
      // value because populateCommands never adds both.
      this.cmdDash = new Command("-", Command.SCREEN, this.backCmd.getPriority() - 7);
      this.cmdToday = new Command(Lang.translate("Today"), Command.SCREEN, this.backCmd.getPriority() - 6);
      this.cmdChangeDate = new Command(Lang.translate("Change date"), Command.SCREEN, this.backCmd.getPriority() - 5);
      this.cmdShowAll = new Command(Lang.translate("Show all"), Command.SCREEN, this.backCmd.getPriority() - 4);
      this.cmdDayView = new Command(Lang.translate("Day view"), Command.SCREEN, this.backCmd.getPriority() - 4);
      this.cmdSettingsDash = new Command("-", Command.SCREEN, this.backCmd.getPriority() - 3);
      this.cmdSettings = new Command(Lang.translate("Settings"), Command.SCREEN, this.backCmd.getPriority() - 2);
      this.refreshTask = new TimerTask() {
         public final void run() {
            refreshFromTask(CalendarScreen.this);
         }
      };
      // Runs once at once and then every 60000 ms, keeping the next-appointment labels current.
      MORANGE.instance.getTimer().schedule(this.refreshTask, 0L, 60000L);
      // Incoming messages of type 10 reach readMessage and onMessage; sendAppointmentMessage uses
      // the same type.
      this.mainMidlet.networkManager.dispatcher.addProcessor(10, this);
      BaseScreen.addIndicator(this);
   }

   public static AppComponent closeInstance() {
      if (instance == null) {
         return null;
      } else {
         // Undoes the three registrations made by the constructor so that the released screen gets
         // no more messages, indicator calls or timer runs.
         instance.mainMidlet.networkManager.dispatcher.removeProcessor(10, instance);
         BaseScreen.removeIndicator(instance);
         instance.refreshTask.cancel();
         instance.refreshTask = null;
         CalendarScreen released = instance;
         instance = null;
         return released;
      }
   }

   /**
    * The constructor stores itself in instance, so the new object is simply discarded here and
    * instance is returned.
    */
   public static synchronized CalendarScreen getInstance() {
      if (instance == null) {
         new CalendarScreen();
      }

      return instance;
   }

   public final BaseItem createItem(int id) {
      return new Appointment(id);
   }

   public final String getHelpText() {
      return I.getTitle();
   }

   public final void populateCommands(Vector vector) {
      BaseScreen.addCommandSorted(vector, this.cmdDash);
      BaseScreen.addCommandSorted(vector, this.cmdSettingsDash);
      BaseScreen.addCommandSorted(vector, this.cmdSettings);
      // In all mode only Day view is offered; in day mode Show all and Change date are offered,
      // plus Today when the shown day is not today.
      if (super.searchQuery.id == -1L) {
         BaseScreen.addCommandSorted(vector, this.cmdDayView);
      } else {
         BaseScreen.addCommandSorted(vector, this.cmdShowAll);
         BaseScreen.addCommandSorted(vector, this.cmdChangeDate);
         if (!DateUtil.isSameDay(System.currentTimeMillis(), super.searchQuery.id)) {
            BaseScreen.addCommandSorted(vector, this.cmdToday);
         }
      }

      Appointment current;
      // Open is offered only for a real appointment, since an empty slot is edited through the
      // new-item command instead.
      if (this.getCurrentItem() != null && !(current = (Appointment)this.getCurrentItem()).isUnset()) {
         BaseScreen.addCommandSorted(vector, super.openCmd);
      }
   }

   public final boolean handleKey(int keyCode) {
      // Left and right change the day only in day mode.
      if (!SearchQuery.isEmpty(super.searchQuery)) {
         int action;
         // steps from noon, as a day is an hour shorter or longer when the clock changes
         if ((action = BaseScreen.gameAction(keyCode)) == Canvas.LEFT) {
            // From 00:00 of the shown day, adding 12 h and subtracting 24 h lands at noon of the
            // previous day, and dayStart then gives that day's 00:00.
            this.onDateSelected(DateUtil.dayStart(DateUtil.dayStart(super.searchQuery.id) + 43200000L - 86400000L));
            return true;
         }

         if (action == Canvas.RIGHT) {
            this.onDateSelected(DateUtil.dayStart(DateUtil.dayStart(super.searchQuery.id) + 43200000L + 86400000L));
            return true;
         }
      }

      return super.handleKey(keyCode);
   }

   private void goToToday() {
      this.onDateSelected(DateUtil.dayStart(System.currentTimeMillis()));
   }

   public final void show() {
      // Every show resets the list to today, doing the date work on a separate thread while
      // super.show puts the screen up.
      new Thread() {
         public final void run() {
            updateFromTask(CalendarScreen.this);
         }
      }.start();
      super.show();
   }

   public final boolean handleCommand(Command command) {
      boolean handled = false;
      if (command == this.cmdChangeDate) {
         new DatePickerForm(Lang.translate("Select a date"), DateField.DATE).show(super.searchQuery.id, this);
         handled = true;
      } else if (command == this.cmdShowAll) {
         this.onDateSelected(-1L);
         handled = true;
      } else if (command == this.cmdDayView) {
         this.onDateSelected(DateUtil.dayStart(System.currentTimeMillis()));
         handled = true;
      } else if (command == this.cmdToday) {
         this.goToToday();
         handled = true;
      } else if (command == super.newItemCmd) {
         Appointment appointment;
         // With an empty slot selected, the form opens prefilled with that slot's times; otherwise
         // it opens blank.
         if ((appointment = (Appointment)this.getSelectedItem()) != null && appointment.isUnset()) {
            this.onItemSelected(appointment);
         } else {
            this.onRefresh();
         }

         handled = true;
      } else if (command == this.cmdSettings) {
         (new CalendarSettings()).show();
         handled = true;
      }

      return handled;
   }

   public final void deleteItem(BaseItem item, boolean notifyServer) {
      if (item != null && item instanceof Appointment) {
         Appointment appointment;
         this.removeFromStore((appointment = (Appointment)item));
         this.removeFromList(appointment);
         if (notifyServer) {
            // Callers that apply a deletion received from the server pass false, so it is not sent
            // back.
            this.deleteAppointment(appointment);
         }

      }
   }

   public static void editAppointment(Appointment appointment) {
      (new AppointmentForm()).setAppointment(appointment);
   }

   public final void onItemSelected(BaseItem item) {
      if (item != null && item instanceof Appointment) {
         Appointment appointment;
         if ((appointment = (Appointment)item).isUnset()) {
            editAppointment(appointment);
         } else {
            AppointmentScreen.show(appointment);
         }

      }
   }

   public final void onRefresh() {
      (new AppointmentForm()).setAppointment(null);
   }

   private Appointment findAppointmentFrom(long time) {
      synchronized(this.widgets) {
         for(int i = 0; i < this.widgets.size(); ++i) {
            Appointment appointment;
            // Widgets are scanned in list order; the first one that is not an empty slot and whose
            // field 0 (the start time) is at or after time is returned.
            if ((appointment = (Appointment)this.widgets.elementAt(i)).getLong((byte) 0) >= time && !appointment.isUnset()) {
               return appointment;
            }
         }

         return null;
      }
   }

   private void sendAppointmentMessage(Appointment appointment, byte type) {
      Vector vector;
      (vector = new Vector()).addElement(appointment);
      // The envelope carries the current time in seconds; the bundle type is 1 for update and 2
      // for delete, and processAppointments treats 2 as delete on receipt.
      Envelope envelope = new Envelope((int)(System.currentTimeMillis() / 1000L), 10, new AppointmentBundle(type, vector));
      this.mainMidlet.networkManager.sendRequest(null, 17, 1, envelope, null);
   }

   public final void updateAppointment(Appointment appointment) {
      this.sendAppointmentMessage(appointment, (byte)1);
   }

   private void deleteAppointment(Appointment appointment) {
      this.sendAppointmentMessage(appointment, (byte)2);
   }

   public final boolean isSelectable() {
      return true;
   }

   public final Image getAppIcon() {
      return Images.get(CalendarIcons.iconLoadKey);
   }

   public final String getBaseTitle() {
      return Lang.translate("CCalendar");
   }

   public final void setRows(Vector items) {
      this.dashboardRows = items;
   }

   /**
    * Callers hold the nextAppointments lock, and InfoScreen's NextApt line gets the first label,
    * or an empty string when nothing lies ahead.
    */
   private void refreshNextAppointments() {
      synchronized(this.nextAppointments) {
         int i;
         for(i = 0; i < this.nextAppointments.length; ++i) {
            this.nextAppointments[i] = null;
            this.nextAppointmentLabels[i] = null;
         }

         // each following appointment is searched from one second after the previous one
         for(i = 0; i < this.nextAppointments.length; ++i) {
            // Two appointments with the same start therefore yield only one entry, because the
            // second search begins one second past that start.
            this.nextAppointments[i] = this.findAppointmentFrom(i > 0 ? this.nextAppointments[i - 1].getLong((byte) 0) + 1000L : System.currentTimeMillis());
            if (this.nextAppointments[i] == null) {
               break;
            }

            // The date is included in the time range only when the appointment is not today, and
            // string field 1 follows the range.
            this.nextAppointmentLabels[i] = this.nextAppointments[i].formatTimeRange(!DateUtil.isSameDay(System.currentTimeMillis(), this.nextAppointments[i].getLong((byte) 0)), false, false, false) + " " + this.nextAppointments[i].getString((byte) 1);
         }

         InfoScreen.getInstance().addLine("NextApt", this.nextAppointmentLabels[0] == null ? "" : this.nextAppointmentLabels[0]);
      }
   }

   public final void refreshRows() {
      Vector rows;
      if ((rows = this.dashboardRows) != null) {
         // A non-empty status while not cancelled takes row 0 alone and leaves the other rows as
         // they are.
         if (!this.cancelled && !StringUtil.isEmpty(this.status)) {
            TextRow.getItem(rows, 0).setItem(this.status, null, null, this, 0);
         } else {
            synchronized(this.nextAppointments) {
               int row = 0;
               this.refreshNextAppointments();
               if (this.nextAppointments[0] == null) {
                  TextRow.getItem(rows, 0).setItem(Lang.translate("No upcoming event."), null, null, null, 0);
                  ++row;
               } else {
                  for(int appointmentIndex = 0; appointmentIndex < this.nextAppointments.length && this.nextAppointments[appointmentIndex] != null; ++appointmentIndex) {
                     TextRow.getItem(rows, row).setItem(this.nextAppointmentLabels[appointmentIndex], Images.get(CalendarIcons.indicatorLoadKey), this.nextAppointments[appointmentIndex], this, 0);
                     ++row;
                  }
               }

               // The New row carries KIND_PLAIN as its tag, which onItemAction turns into a blank
               // appointment form. For example, with two upcoming appointments and five rows, rows
               // 0 and 1 show them, row 2 is New, and rows 3 and 4 are reset.
               TextRow.getItem(rows, row).setItem(Lang.translate("New"), null, TextRow.KIND_PLAIN, this, 1);

               // clear the remaining rows
               while(true) {
                  ++row;
                  if (row >= rows.size()) {
                     return;
                  }

                  TextRow.getItem(rows, row).reset();
               }
            }
         }
      }
   }

   public final boolean hasContent() {
      if (this.nextAppointments[0] != null) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean needsAttention() {
      synchronized(this.nextAppointments) {
         if (super.loading) {
            return false;
         } else if (this.nextAppointments[0] != null && this.nextAppointments[0].getLong((byte) 0) - System.currentTimeMillis() <= reminderMinutes * 60000) {
            return true;
         } else {
            return false;
         }
      }
   }

   public final Image getIcon() {
      if (this.needsAttention() && !super.loading) {
         return Images.get(CalendarIcons.indicatorLoadKey);
      } else {
         return null;
      }
   }

   public final void invoke() {
      if (this.needsAttention() && !super.loading) {
         // Opens the nearest appointment and then recomputes the list, which moves past that
         // appointment once its start lies behind the current time.
         MORANGE.instance.navigator.selectedItem = this;
         this.onItemSelected(this.nextAppointments[0]);
         this.refreshNextAppointments();
      }

   }

   public final void onConnected() {
   }

   public final void onDisconnected() {
   }

   public final void openUserStores(String userName) {
      this.setStore(new DualRecordStore("Appointment", userName));
   }

   public final void onItemAction(TextRow item) {
      MORANGE.instance.navigator.selectedItem = this;
      Object tag;
      // A null tag, as on the status row, opens the full calendar screen.
      if ((tag = item.tag) == null) {
         this.show();
      } else if (tag instanceof Appointment) {
         this.onItemSelected((Appointment)tag);
      } else if (tag == TextRow.KIND_PLAIN) {
         this.onRefresh();
      }
   }

   private void processAppointments(AppointmentBundle bundle) {
      byte type = bundle.type;
      Vector appointments = bundle.appointments;
      this.store.openStores();
      // Suspends list updates while the bundle is applied; the finally block restores the suspend
      // depth and closes the stores even when an item fails.
      this.adjustSuspendDepth(false);

      try {
         for(int i = 0; i < appointments.size(); ++i) {
            BaseItem processed;
            BaseItem incoming;
            incoming = (Appointment)appointments.elementAt(i);
            Appointment existing = null;
            // Items are matched by string field 0 as an identifier; when the incoming one has
            // none, findItem is used.
            if (StringUtil.isEmpty(incoming.getString((byte) 0))) {
               existing = (Appointment)this.findItem(incoming);
            } else {
               boolean foundEmptyUid = false;
               synchronized(this.widgets) {
                  for(int j = 0; j < this.widgets.size(); ++j) {
                     Appointment candidate;
                     if ((candidate = (Appointment)this.widgets.elementAt(j)) != null) {
                        if (StringUtil.isEmpty(candidate.getString((byte) 0))) {
                           foundEmptyUid = true;
                        } else if (incoming.getString((byte) 0).equals(candidate.getString((byte) 0))) {
                           existing = candidate;
                           break;
                        }
                     }
                  }
               }

               // If no identifier matched but some listed item has no identifier, findItem gets a
               // chance to match the incoming item against it.
               if (existing == null && foundEmptyUid) {
                  existing = (Appointment)this.findItem(incoming);
               }
            }

            if (type == 2) {
               if (existing != null) {
                  this.deleteItem(existing, false);
               }

               processed = incoming;
            } else if (existing == null) {
               this.addAndStoreItem(incoming);
               processed = incoming;
            } else {
               existing.copyFrom(incoming);
               this.addToStore(existing, true);
               // After copyFrom the item may have a new start time; removeFromList may add an
               // empty slot at that hour, and addItem then removes that same slot again, so the
               // item is only repositioned in the list.
               this.removeFromList(existing);
               this.addItem(existing);
               existing.refreshView();
               processed = existing;
            }

            processed.unlock();
         }
      } finally {
         this.adjustSuspendDepth(true);
         this.store.closeStores();
      }
      // Redraws the navigator's current item once the whole bundle has been applied.
      MORANGE.instance.navigator.refreshCurrentItem(false, false);
   }

   public final ServiceMessage readMessage(int msgType, InputStream inputStream) throws IOException {
      return new AppointmentBundle(inputStream);
   }

   public final void onMessage(String requestTag, ServiceMessage message) {
      if (IoUtil.checkTransferResult(message, this)) {
         try {
            this.processAppointments((AppointmentBundle)message);
         } catch (Exception e) {
            // A failing bundle is only logged, and items applied before the failure stay applied.
            MORANGE.instance.log.logLine("processAppointment: " + e);
         }
      }

   }

   private void notifyItems() {
      synchronized(super.matchingItems) {
         for(int i = 0; i < super.matchingItems.size(); ++i) {
            ((Appointment)super.matchingItems.elementAt(i)).refreshView();
         }

      }
   }

   // 08:00 of the selected day
   private long getWorkdayStart() {
      return DateUtil.dayStart(super.searchQuery.id) + 28800000L;
   }

   // 18:00 of the selected day
   private long getWorkdayEnd() {
      return DateUtil.dayStart(super.searchQuery.id) + 64800000L;
   }

   public final void addItem(BaseItem item) {
      Appointment appointment = (Appointment)item;
      Appointment placeholder;
      // a real appointment replaces the empty slot at the same start time
      if (!appointment.isUnset() && (placeholder = this.findAppointmentAt(appointment.getLong((byte) 0))) != null && placeholder.isUnset()) {
         super.removeItem(placeholder);
      }

      super.addItem(item);
   }

   public final void removeFromList(BaseItem item) {
      Appointment appointment = (Appointment)item;
      super.removeItem(appointment);
      if (!appointment.isUnset()) {
         long start;
         // a removed appointment on a full hour within the day leaves an empty slot behind
         if ((start = appointment.getLong((byte) 0)) % 3600000L == 0L && start >= this.getWorkdayStart() && start <= this.getWorkdayEnd()) {
            BaseItem slot;
            (slot = new Appointment(-1)).setLong((byte) 0, start);
            slot.setLong((byte) 1, start + defaultDurationMs);
            super.addItem(slot);
         }

         // Empty slots skip this redraw; callers that remove many of them suspend updates and
         // refresh afterwards.
         this.refreshView();
      }
   }

   private Appointment findAppointmentAt(long time) {
      synchronized(this.widgets) {
         for(int i = 0; i < this.widgets.size(); ++i) {
            Appointment appointment;
            if ((appointment = (Appointment)this.widgets.elementAt(i)).getLong((byte) 0) == time) {
               return appointment;
            }
         }

         return null;
      }
   }

   private void removeEmptySlots() {
      this.adjustSuspendDepth(false);
      synchronized(this.widgets) {
         for(int i = 0; i < this.widgets.size(); ++i) {
            Appointment appointment;
            if ((appointment = (Appointment)this.widgets.elementAt(i)).isUnset()) {
               this.removeFromList(appointment);
               // removeFromList shifts later widgets down by one, so the same index is checked
               // again.
               --i;
            }
         }

      }
      this.adjustSuspendDepth(true);
   }

   // adds an empty slot for every free hour of the selected day
   private void fillEmptySlots() {
      this.adjustSuspendDepth(false);
      // Old slots are cleared first, so slots from a previously shown day do not remain.
      this.removeEmptySlots();
      long dayStart = this.getWorkdayStart();
      long dayEnd = this.getWorkdayEnd();
      long slotTime = dayStart;

      while(true) {
         long slotStart;
         if (slotTime > dayEnd) {
            break;
         }

         slotStart = DateUtil.hourStart(slotTime);
         // Only an item starting exactly on the hour blocks a slot, so an appointment at 09:15
         // still leaves a 09:00 slot; from 08:00 to 18:00 inclusive this gives at most 11 slots.
         if (this.findAppointmentAt(slotStart) == null) {
            BaseItem slot;
            (slot = new Appointment(-1)).setLong((byte) 0, slotStart);
            slot.setLong((byte) 1, slotStart + defaultDurationMs);
            this.addItem(slot);
         }

         slotTime = slotTime + 3600000L;
      }

      this.adjustSuspendDepth(true);
   }

   public final void onDateSelected(long day) {
      this.adjustSuspendDepth(false);
      // Any negative day switches to all mode and drops the empty slots.
      if (day < 0L) {
         this.setTitle(Lang.translate("All"));
         super.searchQuery.setId(-1L);
         this.removeEmptySlots();
         this.notifyItems();
         this.updateMatches();
      } else {
         super.searchQuery.setId(day);
         this.updateMatches();
         this.notifyItems();
         this.fillEmptySlots();
         // Matches are updated again so the slots that fillEmptySlots just added are included.
         this.updateMatches();
         this.setTitle(DateUtil.isSameDay(day, System.currentTimeMillis()) ? Lang.translate("Today") + " " + DateUtil.formatWeekday(day) : DateUtil.formatDate(day) + " " + DateUtil.formatWeekday(day));
      }

      this.adjustSuspendDepth(true);
   }

   public static void refreshFromTask(CalendarScreen screen) {
      screen.refreshNextAppointments();
   }

   public static void updateFromTask(CalendarScreen screen) {
      screen.goToToday();
   }

   static {
      // The value is stored as a string with "15" as the default, and parseInt throws if a stored
      // value is not a number.
      reminderMinutes = Integer.parseInt(ConfigStore.loadConfigOrDefault(reminderMinutesKey, "15"));
      defaultDurationMs = 1800000;
   }
}
