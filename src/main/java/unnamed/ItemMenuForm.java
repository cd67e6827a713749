/*
 * Shows the action menu for one server file item, reusing the email, download and properties
 * commands of the ServerFileBrowser singleton and adding its own Delete command. Each action calls
 * back into that browser with the held item, which is dropped when the menu is left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.files.I;

public final class ItemMenuForm extends SmartView {
    private FileItem item;
    private Command downloadCommand;
    private Command emailCommand;
    private Command propertiesCommand;
    private Command deleteCommand;

    public ItemMenuForm(FileItem f) {
        super(f.getString((byte) 1), f.getIcon(), false);
        this.item = f;
        ServerFileBrowser instance = ServerFileBrowser.getInstance();
        this.downloadCommand = instance.downloadCommand;
        this.emailCommand = instance.emailCommand;
        this.propertiesCommand = instance.propertiesCommand;
        // Delete ranks right after Properties by taking the next priority value.
        this.deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, this.propertiesCommand.getPriority() + 1);
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector cmds) {
        // The browser may not provide email or download, so each is added only when present.
        if (this.emailCommand != null) {
            BaseScreen.addCommandSorted(cmds, this.emailCommand);
        }
        if (this.downloadCommand != null) {
            BaseScreen.addCommandSorted(cmds, this.downloadCommand);
        }
        BaseScreen.addCommandSorted(cmds, this.propertiesCommand);
        BaseScreen.addCommandSorted(cmds, this.deleteCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == this.emailCommand) {
            ServerFileBrowser.getInstance().sendByEmail(this.item);
        } else if (cmd == this.downloadCommand) {
            // The item is copied to a local because goBack clears the field before the download is
            // requested.
            FileItem file = this.item;
            goBack();
            ServerFileBrowser.getInstance().requestDownload(file);
        } else if (cmd == this.propertiesCommand) {
            ServerFileBrowser.getInstance();
            ServerFileBrowser.showProperties(this, this.item);
        } else if (cmd == this.deleteCommand) {
            // Deletion waits for the confirmation menu; kind 2 deletes and leaves, kind 3 stays on
            // this menu.
            if (this.item != null)
                addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
        } else {
            if ((cmd instanceof MenuCommand)) {
                MenuCommand menuCmd = (MenuCommand) cmd;
                switch (menuCmd.kind) {
                    case 2:
                        ServerFileBrowser.getInstance().deleteItem(this.item, true);
                        goBack();
                        return true;
                    case 3:
                        return true;
                }
            }
            return false;
        }
        return true;
    }

    public final void goBack() {
        super.goBack();
        this.item = null;
    }
}
