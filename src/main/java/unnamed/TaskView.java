/*
 * Read-only detail screen for one Task with Edit and Delete commands. show reuses the single
 * instance, creating it if needed; the constructor stores itself as that instance. populate
 * rebuilds the styled entries from the task's fields. refreshIfShowing repopulates only when the
 * same task object is on screen. goBack clears both the task and the instance, so the next show
 * builds a new screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.task.I;

public final class TaskView extends SmartView {

   private static TaskView instance;

   private Task task;

   private Command editCommand,
           deleteCommand;

   public TaskView() {
      super(Lang.translate("Task"), null, false);

      instance = this;

      editCommand = new Command(Lang.translate("Edit"), Command.SCREEN, 1);
      deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 2);
   }

   public static synchronized void show(Task task) {
      TaskView screen;
      if ((screen = instance) == null) {
         screen = new TaskView();
      }

      screen.populate(task);

      screen.show();
   }

   public static void refreshIfShowing(Object task) {
      TaskView screen;
      // Compares object identity, not task contents.
      if ((screen = instance) != null && screen.task == task) {
         screen.reloadTask();
      }
   }

   private void reloadTask() {
      populate(task);
   }

   public final void goBack() {
      this.task = null;

      super.goBack();

      instance = null;
   }

   /**
    * Empty values add nothing. A named field adds a label entry and a value entry, while an
    * unnamed one adds a single entry in its own style.
    */
   private void addField(String name, String value) {
      if (StringUtil.isEmpty(value)) {
         return;
      }

      if (!StringUtil.isEmpty(name)) {
         super.addStyledEntry(name + ": ", 49, -1, 15198183);
         super.addStyledEntry(value, 50, -1, 15198183);
      } else {
         super.addStyledEntry(value, 51, -1, 15198183);
      }
   }

   private void populate(Task task) {
      super.clearItems();

      this.task = task;

      // The start date and the due date are shown only when their stored times are positive.
      if (task.getLong((byte) 0) > 0) {
         addField(Lang.translate("Start"), DateUtil.formatFull(task.getLong((byte) 0), true, true));
      }

      if (task.getLong((byte) 1) > 0) {
         addField(Lang.translate("Due"), DateUtil.formatFull(task.getLong((byte) 1), true, true));
      }

      // These byte fields index the name arrays directly, so each must lie within its array's
      // range.
      addField(Lang.translate("Priority"), Task.PRIORITY_NAMES[task.getByte((byte) 0)]);
      addField(Lang.translate("Status"), Task.STATUS_NAMES[task.getByte((byte) 1)]);
      addField(Lang.translate("Percent"), String.valueOf(task.getByte((byte) 2)));
      addField(Lang.translate("Subject"), task.getString((byte) 1));

      String description;

      // The description is read between lock and unlock on the task.
      task.lock();
      if (!StringUtil.isEmpty(description = task.getString((byte) 2))) {
         super.addSimpleEntry(description);
      }
      task.unlock();

      requestRepaint();
   }

   public final String getHelpText() {
      return I.getTitle();
   }

   public final void populateCommands(Vector commands) {
      addCommandSorted(commands, editCommand);
      addCommandSorted(commands, deleteCommand);
   }

   /**
    * The open menu is dismissed first. Delete with no task still returns true. A MenuCommand of
    * kind 2 deletes the task and leaves the screen, kind 3 is consumed, and any other kind is
    * reported as unhandled.
    */
   public final boolean handleCommand(Command cmd) {
      dismissMenu();

      if (cmd == deleteCommand) {
         if (task != null) {
            addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
         }
      } else if (cmd instanceof MenuCommand) {
         switch (((MenuCommand) cmd).kind) {
            case 2:
               TaskListPage.getInstance().deleteItem(task, true);
               goBack();
               return true;

            case 3:
               return true;

            default:
               return false;
         }
      } else if (cmd == editCommand) {
         TaskListPage.getInstance();
         TaskListPage.openTask(task);
         return true;
      } else {
         return false;
      }

      return true;
   }
}
