/*
 * Shows the first-run email explanation and offers two commands. Adding an account opens an
 * add-account form only when requireOnline() returns true, and skipping tells the email screen
 * that setup is finished. The commands appear only after populateCommands adds them, and
 * handleCommand routes on them by identity.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.email.I;

// =============================================================================
/**
 * This form shows an explanation and offers to add an email account
 * or to skip the setup.
 */
public final class EmailFirstRunScreen extends ResourceTextScreen {

    private Command addAccountCommand;
    private Command skipCommand;

    //=========================================================================
    public EmailFirstRunScreen(String title, Image img) {
        super(title, img);
        // Priorities are offset from closeCommand, which the superclass constructor must already
        // have set; with a close priority of 10, Add account gets 8 and Skip gets 9, so both rank
        // ahead of close, Add account first.
        addAccountCommand = new Command(Lang.translate("Add account"), Command.SCREEN, closeCommand.getPriority() - 2);
        skipCommand = new Command(Lang.translate("Skip"), Command.SCREEN, closeCommand.getPriority() - 1);
    }

    //=========================================================================
    public final void showFirstRunHelp() {
        super.loadResource("/email/1st.txt");
    }

    //=========================================================================
    public final String getHelpText() {
        return I.getTitle();
    }

    //=========================================================================
    public final void populateCommands(Vector commands) {
        BaseScreen.addCommandSorted(commands, addAccountCommand);
        BaseScreen.addCommandSorted(commands, skipCommand);
    }

    //=========================================================================
    public final boolean handleCommand(Command c) {
        if (c == addAccountCommand) {
            if (requireOnline()) {
                new AddAccountForm().loadAccount(null);
            }
            // This returns true even when the online check fails, so the command is still consumed
            // and never passed on.
            return true;
        }
        if (c == skipCommand) {
            EmailScreen.getInstance().onSetupCompleted();
            return true;
        }
        return false;
    }
}
