/*
 * Shows a single shared form where the user types the code from an image the server sends during a
 * chat account login. showFor opens it and sends request 14; the image comes back through
 * showCaptcha. Login sends request 15 with the typed code and closes the form, Refresh repeats
 * request 14 with its flag set, and Close disconnects the account.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import morange.component.chat.I;

/**
 * User input verification code from image sent by server.
 */

public final class LoginVerificationForm extends SmartView {
  private static LoginVerificationForm instance;

  private Command loginCommand = new Command(Lang.translate("Login"),
      Command.SCREEN, 0);
  private Command refreshCommand = new Command(Lang.translate("Refresh"),
      Command.SCREEN, 1);

  private TextItem codeField;
  private ImageItem imageItem;
  private Image captchaImage;
  private ChatAccount account;

  private LoginVerificationForm() {
    super(Lang.translate("Login Verification"), null, false);
    instance = this;
    codeField = new TextItem(this, Lang.translate("Verification Code"),
        null, null, 100, TextField.ANY, false, -1);
    addItem(codeField);
    rebuildCommandItems();
  }

  public static synchronized void showFor(ChatAccount acc) {
    LoginVerificationForm form;
    if (instance == null) {
      form = new LoginVerificationForm();
    } else {
      form = instance;
    }
    form.start(acc);
  }

  private void start(ChatAccount acc) {
    account = acc;
    super.show();
    requestCode(false);
  }

  private void requestCode(boolean refresh) {
    // Nothing is sent unless requireOnline returns true; the second parameter is 1 for Refresh and
    // 0 for the first request.
    if (requireOnline()) {
      showNotice("Getting verification code");
      Vector params = new Vector();
      params.addElement(account);
      params.addElement(new Byte(refresh ? (byte) 1 : (byte) 0));
      ChatAccounts.getInstance().sendRequest((byte) 14, params,
          IoUtil.nextId(), 0, account);
    }
  }

  private void submitCode() {
    String text = codeField.value;

    if (StringUtil.isEmpty(text)) {
      addMenu(Lang.translate("Reminder"), Lang.translate("Please input verification code."),
          1);
      return;
    }

    if (requireOnline()) {
      // The account is put in connection status 1 before the code goes out, and the form closes
      // without waiting for a reply.
      account.setConnectionStatus(1);
      Vector params = new Vector();
      params.addElement(account);
      params.addElement(text);
      ChatAccounts.getInstance().sendRequest((byte) 15, params,
          null, 0, null);
      goBack();
    }
  }

  public final void goBack() {
    captchaImage = null;
    account = null;
    super.goBack();
    // Cleared after super.goBack, so showCaptcha returns false until another showFor creates a new
    // form.
    instance = null;
  }

  public String getHelpText() {
    return I.getTitle();
  }

  public void populateCommands(Vector commands) {
    addCommandSorted(commands, loginCommand);
    addCommandSorted(commands, refreshCommand);
    addCommandSorted(commands, closeCommand);
  }

  public boolean handleCommand(Command cmd) {
    if (cmd == loginCommand) {
      submitCode();
    } else if (cmd == refreshCommand) {
      requestCode(true);
    } else if (cmd == closeCommand) {
      ChatAccounts.getInstance().disconnect(account);
      goBack();
    } else {
      return false;
    }
    return true;
  }

  public boolean activateItem(Widget item) {
    // Opens the unscaled image in a separate viewer, then lets the base class handle the item as
    // usual.
    if (item == imageItem) {
      new ImageView().setImage(Lang.translate("Verification Code"),
          captchaImage);
    }

    return super.activateItem(item);
  }

  public static boolean showCaptcha(byte[] data) {
    if (instance == null) {
      return false;
    }
    instance.setCaptchaImage(data);
    return true;
  }

  private void setCaptchaImage(byte[] data) {
    // An image arriving after the form was cancelled is dropped. A previous image item is removed,
    // so a refreshed code replaces the old picture at index 1, just after the code field, scaled
    // to the layout width.
    if (cancelled) {
      return;
    }
    clearProgress();
    captchaImage = Image.createImage(data, 0, data.length);
    if (imageItem != null) {
      removeItem(imageItem);
    }
    imageItem = new ImageItem(this, IoUtil.resizeImage(captchaImage,
        getLayoutWidth()), 7);
    imageItem.setKey("PIC");
    insertItem(imageItem, 1);
    startPreparing();
  }
}
