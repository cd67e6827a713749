/*
 * Runs the second step of an account upgrade: a single shared form takes the SMS code and sends it
 * as request 19 with record type 3. A status 0 reply marks the verification as no longer pending
 * and starts a thread that, once the information menu closes, closes the form, disconnects, waits
 * for the network manager to go idle and then calls loginSaved.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * User input verification code sent by SMS.
 */

public final class UpgradeVerificationForm extends SmartView implements Runnable {
  private static UpgradeVerificationForm instance;

  private TextItem codeField;
  private Command continueCommand;

  private UpgradeVerificationForm() {
    super(Lang.translate("Upgrade Account"), null, false);
    instance = this;

    continueCommand = new Command(Lang.translate("Continue"), Command.SCREEN,
        closeCommand.getPriority() - 2);

    codeField = new TextItem(this, Lang.translate("Verification Code"), null,
        "", 20, TextField.NUMERIC, false, -1);
    addSimpleEntry(Lang.translate("UpgradeAccountPrompt2"));
    addHeaderItem();
    addItem(codeField);
    startPreparing();
  }

  public static UpgradeVerificationForm getOpenInstance() {
    return instance;
  }

  public static void showForm() {
    if (instance == null) {
      new UpgradeVerificationForm();
    }
    instance.showWithPrevious(MORANGE.instance.navigator);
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

  private void submitCode() {
    String code = codeField.value;

    if (StringUtil.isEmpty(code)) {
      addMenu(Lang.translate("Reminder"),
          Lang.translate("Please input the verification code."), 1);
      return;
    }
    // The progress indicator stays up until onResponse clears it.
    showProgress(Lang.translate("Verifying"));
    Vector fields = new Vector();
    fields.addElement(code);
    MORANGE.instance.networkManager.sendRequest(null, 19, 0,
        new ValueRecord((byte) 3, fields), null);
  }

  public boolean handleCommand(Command cmd) {
    if (cmd == continueCommand) {
      submitCode();
      return true;
    }

    return false;
  }

  public void onResponse(ServiceMessage vr) {
    clearProgress();
    ValueRecord message = (ValueRecord) vr;

    // Replies of other types are ignored. Status 1 means a wrong code and any other nonzero status
    // asks to retry later; both keep the form open for another attempt.
    if (message.type == 3) {
      int status = ((Byte) message.fields.elementAt(0)).byteValue();

      if (status == 0) {
        ConfigStore.saveConfig("WAITING_FOR_VERIFICATION_" + MORANGE.instance.userName, "0");
        addMenu(Lang.translate("Information"),
            Lang.translate("UpgradeAccountPrompt3"), 0);
        new Thread(this).start();
      } else {
        if (status == 1) {
          addMenu(Lang.translate("Reminder"),
              Lang.translate("Wrong verification code."), 1);
        } else {
          addMenu(Lang.translate("Reminder"),
              Lang.translate("Please try again later."), 1);
        }
      }
    }
  }

  public void run() {
    // Waits in 500 ms steps for the information menu to be dismissed before tearing down the form.
    while (menu != null) {
      try {
        Thread.sleep(500);
      } catch (Exception e) {

      }
    }
    goBack();
    MORANGE.instance.disconnect();
    // Polls every 800 ms, so loginSaved runs only once isIdle returns true after the disconnect.
    while (!MORANGE.instance.networkManager.isIdle()) {
      try {
        Thread.sleep(800);
      } catch (Exception e) {

      }
    }
    MORANGE.instance.loginSaved();
  }
}
