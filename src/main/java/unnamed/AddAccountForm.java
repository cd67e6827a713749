/*
 * Lets the user set up an email account and send it to the server for verification. The form first
 * shows only email address and password. "More settings" reloads it through loadAccount, which
 * shows server type, server and username as well. submitAccount copies the fields into
 * pendingRequest and starts a thread running run(). run() sends the request, blocks on
 * pendingRequest until notified, shows the result, and then either finishes setup or reloads the
 * form with the rejected values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.email.I;

public final class AddAccountForm extends SmartView implements Runnable {
  private OptionList serverTypeField;
  private TextItem emailField;
  private TextItem serverField;
  private TextItem usernameField;
  private TextItem passwordField;
  /**
   * Set once the user focuses the server or username field, or when a loaded account already has a
   * value there. After that, auto-fill from the email address leaves the field alone.
   */
  private boolean serverEdited;
  private boolean usernameEdited;
  /**
   * Account being edited. It is null on the short first form, and that null also controls which
   * fields and commands are shown.
   */
  private EmailAccount account;
  /**
   * Reused across submissions, and also the monitor that run() waits on for the verification
   * result.
   */
  private EmailAccount pendingRequest;
  private Command addCommand = new Command(Lang.translate("Add account"), Command.SCREEN, SmartView.okCommand.getPriority());
  
  /**
   * Its priority value is one less than the back command's.
   */
  private Command settingsCommand = new Command(Lang.translate("More settings"), Command.SCREEN, SmartView.backCommand.getPriority() - 1);

  public AddAccountForm() {
    super(Lang.translate("Add account"), null, false);
    serverTypeField = new OptionList(this, Lang.translate("Server type"), EmailAccount.protocolNames, null, -1);
    String[] labels = new String[] { Lang.translate("Email address"), Lang.translate("Server address"), Lang.translate("Username"), Lang.translate("Password") };
    // One width computed from all four labels is passed to every text item.
    int w = StringUtil.maxWidth(labels, BaseScreen.font);
    emailField = new TextItem(this, Lang.translate("Email address"), null, null, 100, TextField.EMAILADDR, true, w);
    serverField = new TextItem(this, Lang.translate("Server address"), null, null, 100, TextField.NON_PREDICTIVE, true, w);
    usernameField = new TextItem(this, Lang.translate("Username"), null, null, 100, TextField.NON_PREDICTIVE, true, w);
    passwordField = new TextItem(this, Lang.translate("Password"), null, null, 50, TextField.PASSWORD, true, w);
    addItem(serverTypeField);
    addItem(emailField);
    addItem(serverField);
    addItem(usernameField);
    addItem(passwordField);
  }

  /**
   * Passing null gives the short form, with only email and password visible and the email field
   * selected. Otherwise every field is filled from the account and the extra fields are shown. The
   * server type is stored 1-based, so a stored type of 1 selects option index 0. The field updates
   * are wrapped between adjustSuspendDepth(false) and adjustSuspendDepth(true), and show() is
   * called last.
   */
  public final void loadAccount(EmailAccount a) {
    adjustSuspendDepth(false);
    serverEdited = false;
    usernameEdited = false;
    account = a;
    serverTypeField.setVisible(account != null);
    serverField.setVisible(account != null);
    usernameField.setVisible(account != null);
    if (account != null) {
      serverTypeField.selectIndex(account.getByte((byte) 0) - 1);
      emailField.setValue(account.getString((byte) 0));
      serverField.setValue(account.getString((byte) 1));
      usernameField.setValue(account.getString((byte) 2));
      passwordField.setValue(account.getString((byte) 3));
      // A server or username already present counts as user-edited, so focusing the email field
      // will not overwrite it.
      if (!StringUtil.isEmpty(account.getString((byte) 1))) {
        serverEdited = true;
      }
      if (!StringUtil.isEmpty(account.getString((byte) 2))) {
        usernameEdited = true;
      }
    } else {
      super.selectItem(emailField);
    }
    // Commands depend on account, so they are rebuilt after it changes. This removes "More
    // settings" once an account is loaded.
    rebuildCommandItems();
    adjustSuspendDepth(true);
    show();
  }

  private static void sendVerification(EmailAccount a) {
    // Slot 1 is the status byte that run() reads back after the wait. It is set to 3 before
    // sending.
    a.setByte((byte) 1, (byte) 3);
    Vector values = new Vector();
    values.addElement(a);
    EmailAccounts.getInstance().sendRequest((byte) 6, values, IoUtil.nextId(), 2, a);
  }

  /**
   * Runs on the thread started by submitAccount. An account already loaded in the form is deleted
   * from EmailAccounts before the new request is sent. wait() holds this thread until some other
   * thread calls notify on pendingRequest; cancelling the progress returns early without showing
   * anything.
   */
  public final void run() {
    EmailAccounts accounts = EmailAccounts.getInstance();
    if (account != null) {
      accounts.deleteItem(account, true);
    }
    synchronized (pendingRequest) {
      showProgress(Lang.translate("Waiting for verification"), null, pendingRequest);
      sendVerification(pendingRequest);
      try {
        pendingRequest.wait();
      } catch (Exception e) {
      }
      if (cancelled) {
        return;
      }
      byte status = pendingRequest.getByte((byte) 1);
      clearProgress();
      addMenu(Lang.translate("Information"), pendingRequest.getStatusText(), 1, pendingRequest);
      // Polls every 100 ms until the information menu is dismissed, so the next screen appears
      // only after the user has read the result.
      while (menu != null) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
      }
      // Status 0 ends the flow: on first-run setup it reports completion, otherwise it goes back.
      // Any other status reloads the form with pendingRequest so the user can correct it, with all
      // fields visible.
      switch (status) {
        case 0:
          if (previousScreen instanceof EmailFirstRunScreen) {
            EmailScreen.getInstance().onSetupCompleted();
          } else {
            goBack();
          }
          break;
        default:
          loadAccount(pendingRequest);
          break;
      }
    }
  }

  /**
   * Only email and password are required, checked in that order. An empty email gives the email
   * reminder even if the password is also empty. Server and username may stay empty.
   */
  private void submitAccount() {
    // Converts the 0-based option index to the 1-based type stored in the account, so index 1 is
    // stored as 2.
    byte serverType = (byte) (serverTypeField.selectedIndex + 1);
    String email = emailField.value;
    String server = this.serverField.value;
    String username = this.usernameField.value;
    String password = passwordField.value;
    String error;
    if (StringUtil.isEmpty(email)) {
      error = Lang.translate("Please input Email address.");
    } else if (StringUtil.isEmpty(password)) {
      error = Lang.translate("Please input password.");
    } else {
      error = null;
    }
    if (error != null) {
      addMenu(Lang.translate("Reminder"), error, 1);
      return;
    }
    if (pendingRequest == null) {
      pendingRequest = new EmailAccount(-1);
    }
    pendingRequest.setByte((byte) 0, serverType);
    pendingRequest.setString((byte) 0, email);
    pendingRequest.setString((byte) 1, server);
    pendingRequest.setString((byte) 2, username);
    pendingRequest.setString((byte) 3, password);
    new Thread(this).start();
  }

  public final String getHelpText() {
    return I.getTitle();
  }

  public final void populateCommands(Vector commands) {
    BaseScreen.addCommandSorted(commands, addCommand);
    // "More settings" is offered only on the short form.
    if (account == null) {
      BaseScreen.addCommandSorted(commands, settingsCommand);
    }
  }

  /**
   * Returns false for commands it does not own, so the caller can handle them. "More settings"
   * keeps the typed email and password in pendingRequest and reloads the form with it.
   */
  public final boolean handleCommand(Command command) {
    if (command == addCommand) {
      submitAccount();
    } else {
      if (command != settingsCommand)
        return false;
      String email = emailField.value;
      String password = passwordField.value;
      if (pendingRequest == null) {
        pendingRequest = new EmailAccount(-1);
      }
      pendingRequest.setString((byte) 0, email);
      pendingRequest.setString((byte) 3, password);
      loadAccount(pendingRequest);
    }
    return true;
  }

  // Fills server and username from the email address until the user edits them.
  public final void onItemFocused(Widget item) {
    // Runs only when an account is loaded. On the short form the server and username fields are
    // hidden.
    if (account == null) {
      return;
    }
    if (item == emailField) {
      if (!serverEdited || !usernameEdited) {
        String email = emailField.value;
        int at = email.indexOf('@');
        if (!serverEdited) {
          serverField.setValue(at >= 0 ? email.substring(at + 1) : "");
        }
        if (!usernameEdited) {
          usernameField.setValue(at > 0 ? email.substring(0, at) : "");
        }
        startPreparing();
      }
    } else if (item == serverField) {
      serverEdited = true;
    } else if (item == usernameField) {
      usernameEdited = true;
    }
  }
}
