package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.task.I;

/**
 * Task list table
 */
public final class TaskListPage extends ItemListScreen
  implements AppComponent, MessageHandler
{
    /**
     * Connection to main and shared global data.
     */
    private MORANGE mainApp;
    
    /**
     * The rows we display the tasks in
     */
    private Vector dashboardRows;

    /**
     * Separator command for the menu
     */
    private Command separatorCommand;

    /**
     * Singleton instance
     */
    public static TaskListPage instance;

    /**
     * Constructor
     */
    private TaskListPage()
    {
        super(Lang.translate("CTask"), -1);
        // instance is set before registering, so getInstance returns this object.
        instance = this;
        mainApp = MORANGE.instance;
        dashboardRows = null;
        // The "-" label makes this a dash command, as tested by MenuCommand.isDashCommand.
        separatorCommand = new Command("-", Command.SCREEN,
          openCmd.getPriority() - 2);
        // Registers for message type 11. takeInstance removes this same registration; without
        // that, the dispatcher would keep delivering to a released page.
        mainApp.networkManager.dispatcher.addProcessor(11, this);
    }

    /**
     * Unregister and release the tasks screen
     * @return the released screen, or null if there was none
     */
    public static AppComponent takeInstance()
    {
        if(instance == null)
        {
            return null;
        }
        // The dispatcher registration is removed before the instance is cleared, while it is still
        // reachable.
        instance.mainApp.networkManager.dispatcher.removeProcessor(11, instance);
        AppComponent view = instance;
        instance = null;
        return view;
    }

    /**
     * Get the tasks screen, creating it if needed
     * @return the tasks screen
     */
    public static synchronized TaskListPage getInstance()
    {
        if(instance == null)
        {
            new TaskListPage();
        }
        return instance;
    }

    /**
     * Create new item with specified id
     * @param id the id to assign to the new item
     * @return a new item instance with the specified id
     */
    public final BaseItem createItem(int id)
    {
        return new Task(id);
    }

    /**
     * Get help text to describe this screen
     * @return the help text describing this screen
     */
    public final String getHelpText()
    {
        return I.getTitle();
    }

    /**
     * No commands are handled here
     */
    public final boolean handleCommand(Command command)
    {
        return false;
    }

    /**
     * Add the menu commands to the given list
     */
    public final void populateCommands(Vector commands)
    {
        addCommandSorted(commands, separatorCommand);
    }

    /**
     * Open an empty task form
     */
    public final void onRefresh()
    {
        // Passing null opens the form for a new task.
        new TaskForm().loadTask(null);
    }

    /**
     * Remove the given task from the store and the list
     * @param item the task to remove
     * @param sendMessage true to also send a delete request
     */
    public final void deleteItem(BaseItem item, boolean sendMessage)
    {
        // null and non-Task items are ignored.
        if(item == null || !(item instanceof Task))
        {
            return;
        }
        Task task = (Task)item;
        removeFromStore(task);
        removeItem(task);
        // applyTaskList passes false for server-side deletions, so a received delete is not sent
        // back.
        if(sendMessage)
        {
            requestDelete(task);
        }
    }

    /**
     * Load the specified task into a new form for viewing or
     * editing.
     *
     * @param task the task to be loaded into the form
     * for viewing or editing.
     */
    public static void openTask(Task task)
    {
        new TaskForm().loadTask(task);
    }

    /**
     * Populate and show viewer when an item is selected
     * @param item the item which was selected
     */
    public final void onItemSelected(BaseItem item)
    {
        if(item != null && item instanceof Task)
        {
            TaskView.show((Task)item);
        }
    }

    /**
     * Called before displayed
     */
    public final void onConnected()
    {
    }

    /**
     * Called when hidden
     */
    public final void onDisconnected()
    {
    }

    /**
     * Tells whether the view can be selected
     * @return always true
     */
    public final boolean isSelectable()
    {
        return true;
    }

    /**
     * Get the icon of the view
     */
    public final Image getAppIcon()
    {
        return Images.get(TaskIcons.taskIcon);
    }

    /**
     * Get the title of the view
     */
    public final String getBaseTitle()
    {
        return Lang.translate("CTask");
    }

    /**
     * Set the rows to display tasks in
     */
    public final void setRows(Vector itemList)
    {
        dashboardRows = itemList;
    }

    /**
     * Fill the rows with the tasks or the status text
     */
    public final void refreshRows()
    {
        Vector items = dashboardRows;
        if(items == null)
        {
            return;
        }
        TextRow.resetAll(items);
        TextRow row;

        //Display items or amount of items
        if(cancelled || StringUtil.isEmpty(status))
        {
            // Task rows use at most items.size() - 1 rows, and the row after the last task holds
            // "More". With 5 rows and 8 tasks, rows 0 to 3 show tasks and row 4 shows "More".
            // "More" appears whenever any task exists, even if all of them fit.
            int count = matchingItems.size();
            int labelCount = 0;
            if(count == 0)
            {
                row = TextRow.getItem(items, 0);
                row.setItem(Lang.translate("No tasks."), null, null, this, 0);
            }
            else
            {
                for(int i = 0; i < count && i < (items.size() - 1); i++)
                {
                    OptionItem item = (BaseItem)matchingItems.elementAt(i);
                    row = TextRow.getItem(items, i);
                    row.setItem(item.getTextAt(0), item.getIcon(),
                      item, this, 0);
                    labelCount++;
                }

                //Display "more" button for rest of the items
                row = TextRow.getItem(items, labelCount);
                row.setItem(Lang.translate("More"), null, null,
                  this, 1);
            }
        }
        else
        {
            //Not cancelled and there is any status text
            row = TextRow.getItem(items, 0);
            // While a status is set and the load is not cancelled, the single status row replaces
            // the task rows.
            row.setItem(status, null, null, this, 0);
        }
    }

    /**
     * Tells whether there are any tasks listed
     * @return true if there are tasks
     */
    public final boolean hasContent()
    {
        return !matchingItems.isEmpty();
    }

    /**
     * Tells whether the list is loading
     * @return the loading state
     */
    public final boolean needsAttention()
    {
        return loading;
    }

    /**
     * Set the store for a task
     *
     * @param userName sets the store for the given user.
     */
    public final void openUserStores(String userName)
    {
        // Stores are named "Task" and kept per user.
        setStore(new DualRecordStore("Task", userName));
    }

    /**
     * Handle selection of a row
     * @param row the selected row
     */
    public final void onItemAction(TextRow row)
    {
        MORANGE.instance.navigator.selectedItem = this;
        Object data = row.tag;
        // A null tag shows the full list, a Task opens its view, and KIND_PLAIN opens a new task
        // form.
        if(data == null)
        {
            show();
        }
        else if(data instanceof Task)
        {
            onItemSelected((Task)data);
        }
        else if(data == TextRow.KIND_PLAIN)
        {
            onRefresh();
        }
    }

    /**
     * Send the given task as a request to the server
     */
    private void sendTaskRequest(Task item, byte packetType)
    {
        Vector packets = new Vector();
        packets.addElement(item);
        Envelope envelope = new Envelope(
          (int)(System.currentTimeMillis() / 1000L),
          11, new TaskBundle(packetType, packets));
        mainApp.networkManager.sendRequest(null, 17, 1, envelope, null);
    }

    /**
     * Send a change request for the given task
     * @param item the task to be saved
     */
    public final void requestChange(Task item)
    {
        // Type 1 is a change and type 2 a delete; applyTaskList treats a received type 2 as a
        // deletion.
        sendTaskRequest(item, (byte)1);
    }

    /**
     * Send a delete request for the given task
     * @param item the task to be deleted
     */
    private void requestDelete(Task item)
    {
        sendTaskRequest(item, (byte)2);
    }

    /**
     * Apply a received list of tasks.
     *
     * @param data the message that has been received.
     */
    private void applyTaskList(TaskBundle data)
    {
        byte payloadType = data.type;
        Vector receivedItems = data.tasks;

        //Save to record store
        store.openStores();

        //First turn off any processes from displaying visual changes
        //until we reset it after processing.
        adjustSuspendDepth(false);
        // The finally block always closes the stores and lifts the display suspension opened just
        // above, even if an item fails.
        try
        {
            for(int i = 0; i < receivedItems.size(); i++)
            {
                //Extract item and check if item already exists
                Task receivedItem = (Task)receivedItems.elementAt(i);
                boolean foundEmptyUid = false;
                Task localItem = null;
                // A task with an empty group string is matched by findItem. Otherwise it is
                // matched by equal group string, with findItem as the fallback only if some local
                // task has no group string. With no match, it is added as new.
                if(StringUtil.isEmpty(receivedItem.getString((byte)0)))
                {
                    //Item has no group so do the simple search
                    localItem = (Task)findItem(receivedItem);
                }
                else
                {
                    //Look for an item with the same group
                    Task candidate;
                    // widgets is locked while scanning it.
                    synchronized(widgets)
                    {                    
                        for(int j = 0; j < widgets.size(); j++)
                        {
                            candidate = (Task)widgets.elementAt(j);
                            if(candidate != null)
                            {
                                if(StringUtil.isEmpty(candidate.getString((byte)0)))
                                {
                                    foundEmptyUid = true;    //Note this for later
                                }
                                else if(receivedItem.getString((byte)0).equals(
                                    candidate.getString((byte)0)))
                                {
                                    localItem = candidate;
                                    break;
                                }
                            }
                        }
                    }

                    //Fall back to the simple search if any item has no group
                    if(localItem == null && foundEmptyUid)
                    {
                        localItem = (Task)findItem(receivedItem);
                    }
                }

                //Process item
                BaseItem updatedItem;
                // For a deletion, the local copy is removed without sending a request. The
                // received item is still the one unlocked.
                if(payloadType == 2)
                {
                    //Remove received item from local store
                    if(localItem != null)
                    {
                        deleteItem(localItem, false);
                    }
                    updatedItem = receivedItem;
                }
                else if(localItem == null)
                {
                    //Add received task item to local and
                    //view store
                    addAndStoreItem(receivedItem);
                    updatedItem = receivedItem;
                }
                else
                {
                    //Update existing item
                    localItem.copyFrom(receivedItem);
                    // The updated task is stored and then removed and added again, so the list
                    // places it anew after the change.
                    addToStore(localItem, true);
                    removeItem(localItem);
                    addItem(localItem);

                    //Refresh task display in case it is in there
                    TaskView.refreshIfShowing(localItem);
                    updatedItem = localItem;
                }
                // Every processed item is unlocked, whichever branch handled it.
                updatedItem.unlock();
            }
        }
        finally
        {
            //Save record store
            store.closeStores();
            adjustSuspendDepth(true);
        }

        //Refresh
        MORANGE.instance.navigator.refreshCurrentItem(false, false);
    }

    /**
     * Creates a task packet list.
     *
     * @param type the type of packet in the protocol.
     * @param in input stream for the packet.
     * @return the newly created task packets.
     */
    public final ServiceMessage readMessage(int type,
      InputStream in) throws IOException
    {
        // The type is ignored, and every message is read as a TaskBundle.
        return new TaskBundle(in);
    }

    /**
     * Handle received task packets and apply them to the list.
     *
     * @param sender the sender of the packets.
     * @param packet the received task packets.
     */
    public final void onMessage(String sender, ServiceMessage packet)
    {
        //Check whether reply from the network can be displayed
        if(!IoUtil.checkTransferResult(packet, this))
        {
            // Replies that fail the transfer check are dropped before any change is made.
            return;
        }
        try
        {
            //Cast packets and apply to tasks list
            applyTaskList((TaskBundle)packet);
        }
        catch(Exception e)
        {
            // Any exception while applying, including a failed cast, is only logged; changes
            // already applied remain.
            MORANGE.instance.log.logLine("processTask: " + e);
        }
    }
}
