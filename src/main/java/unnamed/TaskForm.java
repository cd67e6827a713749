/*
 * A reusable form for creating or editing a task. The constructor builds the seven fields once,
 * and loadTask fills them from a Task, or from defaults, and shows the form. The save command
 * copies the fields back, creating a Task if none was loaded, then stores it, refreshes the task
 * views and goes back. The Task index pairs are: string 1 subject and 2 notes; long 0 start and 1
 * due; byte 0 priority, 1 status and 2 percent.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import morange.component.task.I;

public final class TaskForm extends SmartView {
   private TextItem subjectField;
   private DateFieldItem startField;
   private DateFieldItem dueField;
   private OptionList priorityField = new OptionList(this, Lang.translate("Priority"), Task.PRIORITY_NAMES, null, 0);
   private OptionList statusField = new OptionList(this, Lang.translate("Status"), Task.STATUS_NAMES, Task.STATUS_ICONS, 0);
   private TextItem percentField;
   private TextItem notesField;
   private Task task;
   private boolean isNew;

   public TaskForm() {
      super("", null, false);
      this.subjectField = new TextItem(this, Lang.translate("Subject"), null, null, 150, TextField.ANY, false, 0);
      this.startField = new DateFieldItem(this, Lang.translate("Start"), null, 0L, DateField.DATE_TIME);
      this.dueField = new DateFieldItem(this, Lang.translate("Due"), null, 0L, DateField.DATE_TIME);
      // Numeric input of at most 3 characters.
      this.percentField = new TextItem(this, Lang.translate("Percent"), null, null, 3, TextField.NUMERIC, false, 0);
      this.notesField = new TextItem(this, Lang.translate("Notes"), null, null, 500, TextField.ANY, false, 0);
      this.addItem(this.subjectField);
      this.addItem(this.startField);
      this.addItem(this.dueField);
      this.addItem(this.priorityField);
      this.addItem(this.statusField);
      this.addItem(this.percentField);
      this.addItem(this.notesField);
      this.startPreparing();
   }

   public final void loadTask(Task task) {
      // The title is set on each load because one form serves both new and existing tasks.
      this.setTitle(Lang.translate(task == null?"New Task":"Edit Task"));
      this.task = task;
      // Recorded here because saveTask replaces a null task with a new Task. Checking task == null
      // at save time would then miss new tasks.
      this.isNew = task == null;
      String subject = null;
      long start = 0L;
      long due = 0L;
      // Defaults for a new task: priority index 1, status 0, percent 0, and both dates 0.
      byte priority = 1;
      byte status = 0;
      byte percent = 0;
      String notes = null;
      if(task != null) {
         subject = task.getString((byte)1);
         start = task.getLong((byte)0);
         due = task.getLong((byte)1);
         priority = task.getByte((byte)0);
         status = task.getByte((byte)1);
         percent = task.getByte((byte)2);
         // Only the notes string is read between lock() and unlock() on the task.
         task.lock();
         notes = task.getString((byte)2);
         task.unlock();
      }

      this.subjectField.setValue(subject);
      this.startField.setValue(start);
      this.dueField.setValue(due);
      this.priorityField.selectIndex(priority);
      this.statusField.selectIndex(status);
      this.percentField.setValue(String.valueOf(percent));
      this.notesField.setValue(notes);
      this.show();
   }

   private boolean saveTask() {
      try {
         if(this.task == null) {
            this.task = new Task(-1);
         }

         this.task.setString((byte)1, this.subjectField.value);
         this.task.setLong((byte)0, this.startField.value);
         this.task.setLong((byte)1, this.dueField.value);
         this.task.setByte((byte)0, (byte)this.priorityField.selectedIndex);
         this.task.setByte((byte)1, (byte)this.statusField.selectedIndex);
         // Parsed in base 10, with a default of 0, so "75" stores 75 and empty or non-numeric text
         // stores 0.
         this.task.setByte((byte)2, (byte)StringUtil.parseInt(this.percentField.value, 10, 0));
         this.task.setString((byte)2, this.notesField.value);
         if(this.isNew) {
            // Only new tasks are added to the list page; existing ones are already there.
            TaskListPage.getInstance().addItem(this.task);
         }

         TaskListPage.getInstance().addToStore(this.task, true);
         TaskListPage.getInstance().requestChange(this.task);
         MORANGE.instance.navigator.refreshCurrentItem(false, true);
         return true;
      } catch (Exception ex) {
         MORANGE.instance.log.logLine("SaveTask: " + ex);
         this.addMenu(Lang.translate("Error"), Lang.translate("Could not save task."), 1);
         return false;
      }
   }

   public final String getHelpText() {
      return I.getTitle();
   }

   public final void populateCommands(Vector v) {
      addCommandSorted(v, SmartView.saveCommand);
   }

   public final boolean handleCommand(Command c) {
      if(c == SmartView.saveCommand) {
         // The list and any open view of this task are refreshed, and the form is left, only after
         // a successful save. The command counts as handled either way.
         if(this.saveTask()) {
            TaskListPage.getInstance().refreshView();
            TaskView.refreshIfShowing(this.task);
            super.goBack();
         }

         return true;
      } else {
         return false;
      }
   }
}
