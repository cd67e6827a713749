/*
 * Collects a username, PIN and connection type, then adds credit in a background thread. The
 * add-credit command checks the input, closes the form and stores proxy, userName and pin in
 * public fields before starting the thread. The thread waits until the navigator is current and
 * shows progress. It then asks the server's /addcredit path for a URL and calls that URL with
 * userid and pin. It turns the integer reply into a message. On success it disconnects and logs in
 * again. On a rejection or an error it opens a new form that keeps the values that were not
 * rejected.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class AddCreditForm extends SmartView implements Runnable {
   private MORANGE app;
   private Command addCreditCommand;
   private TextItem usernameField;
   private TextItem pinField;
   private OptionList connectionTypeChoice;
   /**
    * Set by submit just before the thread starts and read only by run, so they carry the input
    * across threads after the form has closed.
    */
   public String proxy;
   public String userName;
   public String pin;

   public AddCreditForm(String defaultUser, String defaultPin) {
      super(Lang.translate("Add Credit"), null, false);
      this.app = MORANGE.instance;
      this.addCreditCommand = new Command(Lang.translate("Add credit"), Command.SCREEN, SmartView.okCommand.getPriority());
      // The widest of the three labels, so both fields line up. It also sets the indent of the
      // domain hint line.
      int labelWidth = Math.max(BaseScreen.font.stringWidth(Lang.translate("Email")), Math.max(BaseScreen.font.stringWidth(Lang.translate("Username")), BaseScreen.font.stringWidth(Lang.translate("PIN"))));
      // Unregistered names start blank. Otherwise the default email domain and then the app domain
      // are stripped, so the user edits only the local part; submit puts the domain back with
      // addDomain.
      defaultUser = MORANGE.isUnregisteredName(defaultUser)?"":StringUtil.removeSuffix(defaultUser, Lang.defaultEmailDomain);
      if(!StringUtil.isEmpty(this.app.domain)) {
         defaultUser = StringUtil.removeSuffix(defaultUser, this.app.domain);
      }

      this.usernameField = new TextItem(this, Lang.translate("Username"), null, defaultUser, 32,
            TextField.EMAILADDR | TextField.NON_PREDICTIVE, true, labelWidth);
      this.pinField = new TextItem(this, Lang.translate("PIN"), null, defaultPin, 120,
            TextField.NUMERIC | TextField.NON_PREDICTIVE, true, labelWidth);
      this.connectionTypeChoice = Communicator.createConnectionTypeMenu(this);
      this.addItem(this.usernameField);
      if(!StringUtil.isEmpty(this.app.domain) && this.app.showPtr) {
         // The domain is indented to the field column with 2 + labelWidth / spaceWidth spaces. For
         // example, a 60-pixel label and 4-pixel spaces give 17 spaces.
         this.addSimpleEntry(StringUtil.repeat(' ', 2 + labelWidth / BaseScreen.font.charWidth(' ')) + this.app.domain);
      }

      this.addItem(this.pinField);
      this.addHeaderItem();
      this.addItem(this.connectionTypeChoice);
      this.startPreparing();
   }

   private boolean submit() {
      String addCreditName = this.usernameField.value.toLowerCase();
      String newPin = this.pinField.value;
      // If either value is empty, a reminder is shown, the form stays open and no thread starts.
      if(StringUtil.isEmpty(addCreditName) || StringUtil.isEmpty(newPin)) {
         this.addMenu(Lang.translate("Reminder"), Lang.translate("Please input username and PIN."), 1);
         return false;
      }

      addCreditName = MORANGE.addDomain(addCreditName);
      // The menu and the form are closed before the thread starts; run then polls until the
      // navigator is current.
      this.app.navigator.dismissMenu();
      this.leave();
      this.proxy = this.app.networkManager.getProxyFor(this.connectionTypeChoice);
      // Lowercased again after addDomain, so the domain part sent as userid is lowercase too.
      this.userName = addCreditName.toLowerCase();
      this.pin = newPin;
      (new Thread(this)).start();
      return true;
   }

   /**
    * Going back shows the welcome screen when no menu is visible. leave() skips this step, so
    * submit does not open the welcome screen while the request runs.
    */
   public final void goBack() {
      super.goBack();
      if(!this.app.navigator.menuVisible) {
         this.app.navigator.showWelcome();
      }

   }

   private void leave() {
      super.goBack();
   }

   public final String getHelpText() {
      return this.title;
   }

   public final void populateCommands(Vector v) {
      addCommandSorted(v, this.addCreditCommand);
   }

   public final boolean handleCommand(Command c) {
      if(c == this.addCreditCommand) {
         this.submit();
         return true;
      } else {
         return false;
      }
   }

   public final void run() {
      // Polls every 500 ms, so the repaint and progress display happen only once the navigator is
      // current.
      while(!this.app.navigator.isCurrent()) {
         try {
            Thread.sleep(500L);
         } catch (Exception ignored) {
            ;
         }
      }

      BaseScreen.canvas.currentScreen.requestRepaint();
      this.app.navigator.showProgress(Lang.translate("Adding credit"));

      try {
         // The first request returns, as decoded bytes, the address that the second request uses.
         String url = StringUtil.decode(HttpClient.requestWithRetry(this.proxy, this.app.getAppProperty("SERVER") + ":8080", "/addcredit", "GET", null, null, null));
         // userid and pin are joined into the query string as they are.
         String data = StringUtil.decode(HttpClient.requestBytes(this.proxy, url + "?" + "userid" + "=" + this.userName + "&" + "pin" + "=" + this.pin, "GET", null, null, null));
         // Reply codes: 0 means credit added, 1 invalid PIN, 2 invalid username, 3 maintenance. A
         // non-numeric reply throws NumberFormatException, which the catch below handles.
         switch(Integer.parseInt(data)) {
         case 0:
            IoUtil.showInfo(this.app.navigator, Lang.translate("Credit added. Thank you!"), true);
            MORANGE.instance.disconnect();

            // Waits in 800 ms steps until the network manager is idle, so loginSaved starts only
            // after the disconnect has finished.
            while(!MORANGE.instance.networkManager.isIdle()) {
               try {
                  Thread.sleep(800L);
               } catch (Exception ignored) {
                  ;
               }
            }

            MORANGE.instance.loginSaved();
            break;
         case 1:
            IoUtil.showInfo(this.app.navigator, Lang.translate("Invalid PIN."), true);
            (new AddCreditForm(this.userName, "")).show();
            break;
         case 2:
            IoUtil.showInfo(this.app.navigator, Lang.translate("Invalid username."), true);
            (new AddCreditForm("", this.pin)).show();
            break;
         case 3:
            IoUtil.showInfo(this.app.navigator, Lang.translate("Server is under maintenance.") + " " + Lang.translate("Please try again later."), true);
            (new AddCreditForm(this.userName, this.pin)).show();
         }
      } catch (Exception ex) {
         // Any failure in either request, in decoding or in parsing is logged. The user then gets
         // a generic message and a form with both values filled in.
         this.app.log.logException(ex);
         IoUtil.showInfo(this.app.navigator, Lang.translate("Unknown server error.") + " " + Lang.translate("Please try again later."), true);
         (new AddCreditForm(this.userName, this.pin)).show();
      }

   }
}
