/*
 * Runs the first step of an account upgrade: a single shared form asks the server for the price,
 * shows it, collects a mobile number and requests an SMS code, all through request 19 with record
 * types 1 and 2. Replies come back to onResponse by type. Once the code is sent, a background
 * thread waits for the information menu to close and then opens UpgradeVerificationForm.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Gather mobile number and request for verification code from server.
 */

public final class UpgradeAccountForm extends SmartView implements Runnable {
  private static UpgradeAccountForm instance;

  private TextItem mobileField;
  private Command continueCommand;

  private UpgradeAccountForm() {
    super(Lang.translate("Upgrade Account"), null, false);
    instance = this;

    // Priority two below the close command's, which MIDP ranks as more important, so Continue
    // sorts ahead of Close.
    continueCommand = new Command(Lang.translate("Continue"), Command.SCREEN,
        closeCommand.getPriority() - 2);

    ContactApi contacts = (ContactApi) ServiceRegistry.lookup("ContactInterface");
    String number = contacts.getOwnMobileNumber();
    // With no number from the contact service the field starts with '+', the prefix isValidNumber
    // requires.
    if (StringUtil.isEmpty(number)) {
      number = "+";
    }
    mobileField = new TextItem(this, Lang.translate("Mobile Number"), null,
        number, 20, TextField.PHONENUMBER, false, -1);
    addHeaderItem();
    addItem(mobileField);
    startPreparing();
  }

  public static UpgradeAccountForm getOpenInstance() {
    return instance;
  }

  public static void showForm() {
    if (instance == null) {
      new UpgradeAccountForm();
    }
    instance.show();
  }

  public String getHelpText() {
    return title;
  }

  public void populateCommands(Vector commands) {
    addCommandSorted(commands, continueCommand);
  }
  
  public void goBack() {
    super.goBack();
    instance = null;
  }

  private static boolean isValidNumber(String number) {
    if (StringUtil.isEmpty(number)) {
      return false;
    }
    // The number must start with '+' and be at least four characters: '+12' is rejected, '+123'
    // passes.
    if (number.indexOf('+') != 0) {
      return false;
    }
    if (number.length() < 4) {
      return false;
    }
    return true;
  }

  private void requestVerificationCode() {
    String number = mobileField.value;

    if (!isValidNumber(number)) {
      addMenu(Lang.translate("Reminder"),
          Lang.translate("Please input mobile number with area code."),
          1);
      return;
    }
    showNotice(Lang.translate("Requesting for verification code"));
    Vector fields = new Vector();
    fields.addElement(number);
    MORANGE.instance.networkManager.sendRequest(null, 19, 0,
        new ValueRecord((byte) 2, fields), null);
  }

  public boolean handleCommand(Command cmd) {
    if (cmd == continueCommand) {
      requestVerificationCode();
      return true;
    }

    if (cmd instanceof MenuCommand) {
      MenuCommand mCmd = (MenuCommand) cmd;

      if (mCmd.kind == 4) {
        goBack();
      }
    }

    return false;
  }

  public void show() {
    super.show();
    showNotice(Lang.translate("Loading"));
    Vector fields = new Vector();
    // PriceId defaults to "1"; a non-numeric value makes Integer.parseInt throw
    // NumberFormatException.
    fields.addElement(new Integer(Integer.parseInt(MORANGE.instance.getPropertyOr("PriceId", "1"))));
    MORANGE.instance.networkManager.sendRequest(null, 19, 0, new ValueRecord((byte) 1, fields), null);
  }

  public void onResponse(ServiceMessage vr) {
    clearProgress();
    ValueRecord message = (ValueRecord) vr;

    if (message.type == 1) {
      String cost = (String) message.fields.elementAt(0);
      cost = StringUtil.replace(Lang.translate("UpgradeAccountPrompt1"), "%PRICE%", cost);
      PlainTextItem item = new PlainTextItem(this, cost);
      // Inserted at index 0 so the priced prompt appears first.
      insertItem(item, 0);
      return;
    }
    
    if (message.type == 2) {
      int status = ((Byte) message.fields.elementAt(0)).byteValue();

      if (status == 0) {
        // Status 0 records under the user's name that a verification is pending, then starts the
        // thread; any other status only shows the busy reminder.
        ConfigStore.saveConfig("WAITING_FOR_VERIFICATION_" + MORANGE.instance.userName, "1");
        addMenu(Lang.translate("Information"),
            Lang.translate("Verification code has been sent by SMS to you."),
            0);
        new Thread(this).start();
      } else {
        addMenu(Lang.translate("Reminder"),
            Lang.translate("Server busy. Please try again later."),
            1);
      }

      return;
    }

  }

  public void run() {
    // Polls every 500 ms until the information menu is dismissed and menu becomes null, then
    // clears the instance and opens the verification form.
    while (menu != null) {
      try {
        Thread.sleep(500);
      } catch (Exception e) {

      }
    }
    instance = null;
    UpgradeVerificationForm.showForm();
  }
}
