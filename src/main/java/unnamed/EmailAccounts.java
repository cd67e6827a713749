/*
 * Lists the user's email accounts and keeps the list in step with the server. The singleton holds
 * the list widgets and their persistent store. Commands that change accounts go through
 * requireOnline first. Account details are shown in a plain text view. Server messages enter
 * through processMessage: type 6 upserts the listed accounts and can complete a pending add, and
 * type 8 replaces the whole list. Both kinds batch store writes with openStores and closeStores
 * and bracket the work with adjustSuspendDepth(false) and adjustSuspendDepth(true).
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.email.I;

public final class EmailAccounts extends ItemListScreen {

    /**
     * Singleton instance.
     */
    public static EmailAccounts instance;

    /**
     * Morange instance.
     */
    private MORANGE morange;

    /**
     * Edit command.
     */
    private Command editCommand;
    private Command separatorCommand;
    private Command refreshCommand;

    /**
     * @return the singleton instance of EmailAccounts.
     */
    public static synchronized EmailAccounts getInstance() {
        // The constructor itself stores the new object in instance, so the result is not assigned
        // here.
        if (instance == null) new EmailAccounts();
        return instance;
    }

    private EmailAccounts() {
        super(Lang.translate("Email Accounts"), -1);
        instance = this;
        morange = MORANGE.instance;

        // The inherited new-item command is replaced with a relabelled one that keeps its
        // priority. Edit takes the next priority, and the separator and refresh commands take
        // priorities two and one below the back command.
        newItemCmd = new Command(Lang.translate("Add account"), Command.SCREEN, newItemCmd.getPriority());
        editCommand = new Command(Lang.translate("Edit"), Command.SCREEN, newItemCmd.getPriority() + 1);
        separatorCommand = new Command("-", Command.SCREEN, backCmd.getPriority() - 2);
        refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, backCmd.getPriority() - 1);
        searchCmd = null;
    }

    public final boolean isDialog() {
        return false;
    }

    /**
     * Returns whether contents has email accounts.
     * @return <code>true</code> if contents has email accounts - <code>false</code> otherwise.
     */
    public final boolean hasAccounts() {
        return !widgets.isEmpty();
    }

    public final BaseItem createItem(int id) {
        return new EmailAccount(id);
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector v) {
        if (getCurrentItem() != null) addCommandSorted(v, editCommand);
        addCommandSorted(v, separatorCommand);
        addCommandSorted(v, refreshCommand);
    }

    /**
     * New and delete commands return true, which consumes them, only when requireOnline fails.
     * When online, they return false and are not handled here.
     */
    public final boolean handleCommand(Command cmd) {
        if (cmd == refreshCommand) {
            if (requireOnline())
                requestAccounts();
            return true;
        }
        else if (cmd == newItemCmd || cmd == deleteCmd) { // prohibit account changes in offline mode
            return !requireOnline();
        }
        else if (cmd != editCommand) return false;
        if (requireOnline())
            editAccount((EmailAccount) getCurrentItem());
        return true;
    }

    /**
     * Null and non-account items are ignored. The account is removed from the store and the list
     * first. Only then, if asked, a type 7 request carrying the account is sent.
     */
    public final void deleteItem(BaseItem item, boolean notifyServer) {
        if (item == null || !(item instanceof EmailAccount)) return;
        EmailAccount entry = (EmailAccount) item;
        removeFromStore(entry);
        removeItem(entry);
        if (notifyServer) {
            Vector v = new Vector();
            v.addElement(entry);
            sendRequest((byte) 7, v, null, 1, null);
        }
    }

    public final void onItemSelected(BaseItem item) {
        if (!(item instanceof EmailAccount)) return;

        EmailAccount account = (EmailAccount) item;
        StringBuffer sb = new StringBuffer();
        sb.append(Lang.translate("Email address")).append(": ").append(account.getString((byte) 0)).append("\n");
        // The protocol byte is used as a 1-based index into protocolNames, so a value of 1 selects
        // the first name.
        sb.append(Lang.translate("Server type")).append(": ").append(EmailAccount.protocolNames[account.getByte((byte) 0) - 1]).append("\n");
        sb.append(Lang.translate("Server address")).append(": ").append(account.getString((byte) 1)).append("\n");
        sb.append(Lang.translate("Username")).append(": ").append(account.getString((byte) 2)).append("\n");
        sb.append(Lang.translate("Status")).append(": ").append(account.getStatusText()).append("\n");

        SmartView sv = new SmartView();
        sv.addSimpleEntry(sb.toString());
        sv.setTitle(account.getString((byte) 0));
        sv.show();
    }

    private void editAccount(EmailAccount account) {
        if (!requireOnline()) return;
        (new AddAccountForm()).loadAccount(account); //view/edit account settings
    }


    public final void onRefresh() {
        editAccount(null); //add account
    }

    /**
     * Wraps the type and values in a ProtocolMessage and passes it, with the tag, store mode and
     * pending account, to the network manager with a fixed 3 argument.
     */
    public final void sendRequest(byte type, Vector values, String requestTag, int storeMode, Object pendingAccount) {
        ProtocolMessage message = new ProtocolMessage(type, values);
        morange.networkManager.sendRequest(requestTag, 3, storeMode, message, pendingAccount);
    }

    /**
     * incoming message
     * @param account
     * @param pendingAccount pending account awaiting this result, or <code>null</code>
     */
    private void applyAccount(EmailAccount account, Object pendingAccount) {
        // For an awaited reply: if the screen was cancelled, the account is deleted with server
        // notice. Otherwise it is merged into the pending object and any threads waiting on that
        // object are woken. A nonzero byte 1 then deletes the account instead of storing it.
        if (pendingAccount != null) {
            EmailAccount pending = (EmailAccount) pendingAccount;
            if (cancelled) {
                deleteItem(account, true);
                return;
            }
            if (pending == null) return;
            pending.mergeFrom(account);
            synchronized (pending) {
                pending.notifyAll();
            }
            if (account.getByte((byte) 1) != 0) { //exists failure
                deleteItem(account, true);
                return;
            }
        }
        // Upsert: a matching entry is merged and re-stored, and an unknown account is added and
        // stored.
        EmailAccount entry = (EmailAccount) findItem(account);
        if (entry != null) {
            entry.mergeFrom(account);
            addToStore(entry, false);
        }
        else {
            addAndStoreItem(account);
        }
    }

    /**
     * Full-list sync. Local accounts missing from the reply are removed first, then each reply
     * account is upserted. For example, local [A,B,C] and reply [A,C,D] removes B, merges A and C,
     * and adds D.
     */
    private void processResponse(ProtocolMessage message) {
        if (cancelled) return;
        clearProgress();

        try {
            adjustSuspendDepth(false);
            Vector accounts = message.values;
            store.openStores(); //start batch
            int i = -1;
            while (true) {

                EmailAccount entry;
                // The size and element are read under the widgets lock, so a concurrent change
                // cannot move the index past the end between the two reads.
                synchronized (widgets) {
                    if (++i >= widgets.size()) break;
                    entry = (EmailAccount) widgets.elementAt(i);
                }
                boolean found = false;
                for (int j = 0; j < accounts.size(); ++j) {
                    EmailAccount account = (EmailAccount) accounts.elementAt(j);
                    if (account.isSameAs(entry)) {
                        found = true;
                        break;
                    }
                }
                if (!found) { //remove from list
                    deleteItem(entry, false);
                    // deleteItem shifts later entries down by one, so the index steps back to
                    // check the entry that moved into this slot.
                    --i;
                }
            }
            for (i = -1; ++i < accounts.size();) {
                EmailAccount account = (EmailAccount) accounts.elementAt(i);
                applyAccount(account, null);
            }
        }
        catch (Exception ex) {
            morange.log.logLine("EmailAccounts.processResponse: " + ex);
        }
        finally {
            store.closeStores(); //end batch
            adjustSuspendDepth(true);
        }
    }


    private void requestAccounts() {
        showNotice(Lang.translate("Loading email accounts"));
        EmailScreen.getInstance().requestAccountList();
    }

    public final void refreshAccounts() {
        requestAccounts();
    }

    public final void processMessage(ProtocolMessage message, Object pendingAccount) {
        try {
            // Types other than 6 and 8 are ignored. Exceptions are logged and not rethrown.
            switch (message.type) {
                case 6: {
                    adjustSuspendDepth(false);
                    store.openStores();
                    try {
                        Vector list = message.values;
                        for (int i = -1; ++i < list.size();) {
                            EmailAccount account = (EmailAccount) list.elementAt(i);
                            applyAccount(account, pendingAccount);
                        }
                    } finally {
                        store.closeStores();
                        adjustSuspendDepth(true);
                    }
                    break;
                }
                case 8: {
                    processResponse(message);
                    break;
                }
            }
        }
        catch (Exception ex) {
            MORANGE.instance.log.logLine("processEmailAccount: " + ex);
        }
    }


}
