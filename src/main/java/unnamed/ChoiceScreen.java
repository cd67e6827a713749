/*
 * Selection list that gives each OptionItem this screen as its parent and makes it checkable when
 * multiple selection is on. Committing, by the commit command or by activating an item, collects
 * all items in multi-select mode or the highlighted one otherwise. It then returns to the previous
 * screen and reports the result to the owner. Closing, possible only when the choice is not
 * mandatory, returns without reporting. Both paths lower a SmartView's suspend depth around the
 * back navigation and clear the items afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class ChoiceScreen extends SmartView {

    private Command commitCommand;
    private ResultListener owner;
    private Vector selected;
    private boolean multiSelect;

    public ChoiceScreen(ResultListener owner, String title,
            Vector items, boolean mandatory, boolean multiSelect) {
        this(owner, title, items, mandatory, multiSelect, 0);
    }

    public ChoiceScreen(ResultListener owner, String title,
            Vector items, boolean mandatory, boolean multiSelect,
            int current) {
        setTitle(title);
        this.owner = owner;
        // okCommand and closeCommand are inherited. Removing the close command for a mandatory
        // choice also disables goBack.
        commitCommand = okCommand;
        if (mandatory) {
            closeCommand = null;
        }
        this.multiSelect = multiSelect;

        for (int i = 0; i < items.size(); ++i) {
            OptionItem option = (OptionItem) items.elementAt(i);
            option.parent = this;
            option.checkable = multiSelect;
            addItem(option);
        }
        // The item at index current starts highlighted; 0 by default.
        selectedIndex = current;
    }

    /**
     * The owner is told after super.goBack and then released. The previous screen's suspend depth
     * is lowered before the navigation and raised after the items are cleared.
     */
    private void commitSelection() {
        selected = new Vector();
        if (multiSelect) {
            for (int i = 0; i < widgets.size(); ++i) {
                OptionItem item = (OptionItem) widgets.elementAt(i);
                selected.addElement(item);
            }
        } else {
            selected.addElement(getSelectedItem());
        }
        Object previous = previousScreen;
        if (previous instanceof SmartView) {
            ((SmartView) previous).adjustSuspendDepth(false);
        }
        super.goBack();
        owner.onResult(selected);
        owner = null;
        clearItems();
        if (previous instanceof SmartView) {
            ((SmartView) previous).adjustSuspendDepth(true);
        }
    }

    /**
     * Unlike committing, this adjusts the suspend depth on the owner rather than the previous
     * screen, and delivers no result.
     */
    private void closeDialog() {
        ResultListener listener = owner;
        if (listener instanceof SmartView) {
            ((SmartView) listener).adjustSuspendDepth(false);
        }
        super.goBack();
        owner = null;
        clearItems();
        if (listener instanceof SmartView) {
            ((SmartView) listener).adjustSuspendDepth(true);
        }
    }
    
    /**
     * Ignored when a mandatory choice removed the close command, so back keys cannot skip the
     * selection.
     */
    public final void goBack() {
        if (closeCommand != null) {
            closeDialog();
        }
    }

    public final void populateCommands(Vector commands) {
        addCommandSorted(commands, closeCommand);
        addCommandSorted(commands, commitCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == commitCommand) {
            commitSelection();
            return true;            
        }
        return false;
    }


    /**
     * Activating any item commits at once.
     */
    public final boolean activateItem(Widget item) {
        commitSelection();
        return true;
    }

    public final boolean isDialog() {
        return false;
    }

    public final boolean isPagedSelection() {
        return true;
    }

}
