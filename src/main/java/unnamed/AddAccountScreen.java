/*
 * Collects an account type, username and password in a form and sends an add request for the
 * account in the background. The Add command calls submitAccount. It validates the input and fills
 * pendingAccount, reusing editedAccount when the form was reopened for editing. It then rejects
 * duplicates and starts run on a new thread. run sends the request, blocks on pendingAccount until
 * notified, shows the message for the result code and waits for the user to dismiss it. A zero
 * code leaves the screen, and any other code reloads the form with the same account for another
 * try.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.chat.I;

public final class AddAccountScreen extends SmartView implements Runnable {
    private OptionList accountTypeItem;
    private TextItem usernameField;
    private TextItem passwordField;
    private ChatAccount pendingAccount;
    private ChatAccount editedAccount;
    private Command addCommand = new Command(Lang.translate("Add account"), Command.SCREEN, SmartView.okCommand.getPriority());

    public AddAccountScreen() {
        super(Lang.translate("Add account"), null, false);

        accountTypeItem = new OptionList(this, Lang.translate("Account type"), ChatAccount.protocolNames, ChatAccount.onlineIcons, -1);
        // Both text fields get the width of the wider label, so their input areas line up.
        int titleWidth = StringUtil.maxWidth(new String[]{Lang.translate("Username"), Lang.translate("Password")}, BaseScreen.font);
        usernameField = new TextItem(this, Lang.translate("Username"), null, null, 100, TextField.EMAILADDR, true, titleWidth);
        passwordField = new TextItem(this, Lang.translate("Password"), null, null, 50, TextField.ANY | TextField.PASSWORD, true, titleWidth);

        addItem(accountTypeItem);
        addItem(usernameField);
        addItem(passwordField);
        rebuildCommandItems();
    }

    private void setAccount(ChatAccount editedAccount) {
        this.editedAccount = editedAccount;
        if (editedAccount != null) {
            // The header byte holds the protocol value, and subtracting one gives the list
            // position, so a stored 2 selects index 1.
            accountTypeItem.selectIndex(editedAccount.header.getByte((byte) 0) - 1);
            usernameField.setValue(editedAccount.header.getString((byte) 0));
        }
        show();
    }

    public final void run() {
        // add & verify
        synchronized (pendingAccount) {
            showProgress(Lang.translate("Adding account"), null, pendingAccount);
            ChatAccounts.getInstance().sendAdd(pendingAccount);
            try {
                pendingAccount.wait();
            } catch (Exception e) {
            }

            if (!cancelled) {
                // Header byte 1 carries the result code, which also picks the message text shown
                // to the user.
                byte errorCode = pendingAccount.header.getByte((byte) 1);
                clearProgress();
                addMenu(Lang.translate("Information"), IoUtil.getString(ChatAccount.registrationMessages, errorCode), 1, pendingAccount);
                // Polls every 100 ms until the message menu is dismissed, so the switch below acts
                // only after the user has read the result.
                while (menu != null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                switch (errorCode) {
                    case 0:
                        goBack();
                        break;
                    default: // edit again
                        // Reopens the form with this account as editedAccount, so the next submit
                        // updates the same object instead of creating another; only the type and
                        // username are refilled.
                        setAccount(pendingAccount);
                        break;
                }
            }
        }
    }

    private void submitAccount() {
        // An out-of-range selection, such as the initial -1, maps to 0 and is rejected by the
        // check below.
        byte proto = accountTypeItem.selectedIndex >= 0 && accountTypeItem.selectedIndex < ChatAccount.protocolIds.length ?
                ChatAccount.protocolIds[accountTypeItem.selectedIndex] : 0;
        String username = usernameField.value;
        String password = passwordField.value;
        if (proto <= 0) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please select account type."), 1);
            return;
        }
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please input username and password."), 1);
            return;
        }

        pendingAccount = editedAccount;
        if (pendingAccount == null) {
            pendingAccount = new ChatAccount(new ChatContact());
        }
        pendingAccount.header.setString((byte) 0, username);
        pendingAccount.header.setString((byte) 1, password);
        pendingAccount.header.setByte((byte) 0, proto);
        // The new values are written before the lookup, so the duplicate test sees the username
        // and protocol just entered.
        if (ChatAccounts.getInstance().findItem(pendingAccount) != null) {
            addMenu(Lang.translate("Reminder"), Lang.translate("This account is already in your list."), 1);
            return;
        }

        new Thread(this).start();
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector v) {
        BaseScreen.addCommandSorted(v, addCommand);
    }

    public final boolean handleCommand(Command c) {
        if (c == addCommand) {
            submitAccount();
            return true;
        }
        return false;
    }

}
