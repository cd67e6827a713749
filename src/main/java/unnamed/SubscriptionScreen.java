/*
 * Lets the user subscribe to a service by SMS. The operator names, numbers, subscribe and
 * unsubscribe keywords and help numbers come from semicolon-separated application properties that
 * line up by index. Focusing the operator list or the username shows how to unsubscribe and hides
 * the username when the selected keyword has no %USER% placeholder. Continue validates the input,
 * closes the form and starts run on a new thread, which waits for the navigator, sends the SMS and
 * reports the outcome.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class SubscriptionScreen extends SmartView implements Runnable {
   private MORANGE mainMidlet = MORANGE.instance;
   private Command continueCommand;
   private OptionList operatorList;
   private TextItem usernameField;
   private PlainTextItem usernameLabel;
   private PlainTextItem infoItem;
   public String[] operatorNames;
   public String[] operatorNumbers;
   public String[] operatorKeywords;
   public String[] operatorUnsubKeywords;
   public String[] operatorHelpNumbers;
   public String username;

   public SubscriptionScreen(String defaultUser) {
      super(Lang.translate("Subscription"), null, false);
      String appProperty;
      // The operator list exists only when the SubOps property is set, and every method that uses
      // it returns early or skips when it is null.
      if (!StringUtil.isEmpty(appProperty = this.mainMidlet.getAppProperty("SubOps"))) {
         this.operatorNames = StringUtil.split(appProperty, ";");
         this.operatorNumbers = StringUtil.split(this.mainMidlet.getAppProperty("SubOpNos"), ";");
         this.operatorKeywords = StringUtil.split(this.mainMidlet.getAppProperty("SubOpOps"), ";");
         this.operatorUnsubKeywords = StringUtil.split(this.mainMidlet.getAppProperty("SubOpUnOps"), ";");
         this.operatorHelpNumbers = StringUtil.split(this.mainMidlet.getAppProperty("SubOpHlpNos"), ";");
         this.operatorList = new OptionList(this, Lang.translate("Subscribe to operator"), this.operatorNames, null, -1);
      }

      this.continueCommand = new Command(Lang.translate("Continue"), Command.SCREEN, okCommand.getPriority());
      // The default email domain is stripped first, then the configured domain, so the field holds
      // only the bare user name.
      String name = StringUtil.removeSuffix(defaultUser, Lang.defaultEmailDomain);
      if (!StringUtil.isEmpty(this.mainMidlet.domain)) {
         name = StringUtil.removeSuffix(name, this.mainMidlet.domain);
      }

      this.usernameField = new TextItem(this, Lang.translate("Username"), null, name, 32,
            TextField.EMAILADDR | TextField.NON_PREDICTIVE, true, -1);
      if (this.operatorList != null) {
         this.addItem(this.operatorList);
      }

      this.addItem(this.usernameField);
      if (!StringUtil.isEmpty(this.mainMidlet.domain) && this.mainMidlet.showPtr) {
         // Pads with as many spaces as the Username caption is wide, plus two, so the domain text
         // lines up after the field; for example, a 48 px caption with 4 px spaces gives 12 + 2 =
         // 14 spaces.
         this.usernameLabel = this.addSimpleEntry(StringUtil.repeat(' ', 2 + font.stringWidth(Lang.translate("Username")) / font.charWidth(' ')) + this.mainMidlet.domain);
      }

      this.addHeaderItem();
      this.infoItem = this.addSimpleEntry(" ");
      this.startPreparing();
      // Shows the hint for the default selection right away; with no operator list this does
      // nothing.
      this.onItemFocused(this.operatorList);
   }

   private void showUnsubscribeHint() {
      if (this.operatorList == null) {
         return;
      }

      int selected = this.operatorList.selectedIndex;
      String username = this.usernameField.value;
      if (selected < 0) {
         return;
      }

      // fall back to the first entry when the list is shorter than the operator list
      String[] keywords;
      int index;
      if (selected >= this.operatorUnsubKeywords.length) {
         keywords = this.operatorUnsubKeywords;
         index = 0;
      } else {
         keywords = this.operatorUnsubKeywords;
         index = selected;
      }

      String template;
      // No hint is shown while a placeholder needs a user name that has not been entered yet.
      if ((template = keywords[index]).indexOf("%USER%") >= 0 && StringUtil.isEmpty(username)) {
         return;
      }

      String text = StringUtil.replace(template, "%USER%", MORANGE.addDomain(username));
      String phone = this.operatorNumbers[selected];
      this.infoItem.setDisplayText(Lang.translate("To unsubscribe from this service") + ", " + Lang.translate("Please send SMS") + " \"" + text + "\" " + Lang.translate("to") + " " + phone + ".");

      try {
         Thread.sleep(200);
      } catch (Exception ignored) {
      }

      // Re-prepares the layout because the info text may now take more lines.
      this.startPreparing();
   }

   private void updateUsernameHint() {
      if (this.operatorList == null) {
         return;
      }

      boolean needsUser = this.getSelectedKeyword().indexOf("%USER%") >= 0;
      this.usernameField.setVisible(needsUser);
      if (this.usernameLabel != null) {
         this.usernameLabel.setVisible(needsUser);
      }

   }

   public final void onItemFocused(Widget widget) {
      if (widget == this.operatorList || widget == this.usernameField) {
         this.showUnsubscribeHint();
         this.updateUsernameHint();
      }

   }

   private boolean validateAndSubmit() {
      String user = this.usernameField.value.toLowerCase();
      boolean needsUser = this.getSelectedKeyword().indexOf("%USER%") >= 0;
      String error = null;
      // A missing user name is reported before a missing operator, and only one message is shown.
      if (needsUser && StringUtil.isEmpty(user)) {
         error = Lang.translate("Please input username.");
      }

      int selected = this.operatorList == null ? -1 : this.operatorList.selectedIndex;
      if (StringUtil.isEmpty(error) && selected < 0) {
         error = Lang.translate("Please select an operator.");
      }

      if (!StringUtil.isEmpty(error)) {
         this.addMenu(Lang.translate("Reminder"), error, 1);
         return false;
      } else {
         String address = MORANGE.addDomain(user);
         this.mainMidlet.navigator.dismissMenu();
         // Goes back through super.goBack, so the welcome screen from this class's goBack is not
         // shown while the SMS is being sent.
         this.closeForm();
         this.username = address.toLowerCase();
         new Thread(this).start();
         return true;
      }
   }

   public final void goBack() {
      super.goBack();
      // The welcome screen appears only when no menu is left on screen after going back.
      if (!this.mainMidlet.navigator.menuVisible) {
         this.mainMidlet.navigator.showWelcome();
      }

   }

   private void closeForm() {
      super.goBack();
   }

   public final String getHelpText() {
      return this.title;
   }

   public final void populateCommands(Vector vector) {
      BaseScreen.addCommandSorted(vector, this.continueCommand);
   }

   public final boolean handleCommand(Command command) {
      if (command == this.continueCommand) {
         this.validateAndSubmit();
         return true;
      } else {
         return false;
      }
   }

   private String getSelectedKeyword() {
      if (this.operatorList == null) {
         // An empty keyword holds no %USER% placeholder, so the user name is then neither shown
         // nor required.
         return "";
      } else {
         int selected;
         if ((selected = this.operatorList.selectedIndex) < 0) {
            return "";
         } else {
            String[] keywords;
            int index;
            if (selected >= this.operatorKeywords.length) {
               keywords = this.operatorKeywords;
               index = 0;
            } else {
               keywords = this.operatorKeywords;
               index = selected;
            }

            return keywords[index];
         }
      }
   }

   public final void run() {
      // Polls every 500 ms until the navigator is the current display, which follows from
      // closeForm.
      while(!this.mainMidlet.navigator.isCurrent()) {
         try {
            Thread.sleep(500);
         } catch (Exception ignored) {
         }
      }

      canvas.currentScreen.requestRepaint();
      this.mainMidlet.navigator.showProgress(Lang.translate("Processing"));
      if (this.operatorList != null && this.operatorList.selectedIndex >= 0) {
         int selected = this.operatorList.selectedIndex;
         String text = StringUtil.replace(this.getSelectedKeyword(), "%USER%", this.username);
         String phone = this.operatorNumbers[selected];
         MainMenuScreen navigator;
         StringBuffer buffer;
         if (SmsSupport.createSender().send(phone, text)) {
            navigator = this.mainMidlet.navigator;
            // The help sentence is added only when the help number is neither empty nor "-".
            buffer = (new StringBuffer()).append(Lang.translate("Thank you. You will receive a confirmation SMS shortly.")).append(!StringUtil.isEmpty(this.operatorHelpNumbers[selected]) && !this.operatorHelpNumbers[selected].equals("-") ? " " + Lang.translate("For help, please call") + " " + this.operatorHelpNumbers[selected] + "." : "");
         } else {
            navigator = this.mainMidlet.navigator;
            // If sending fails, the exact text and number are shown so the user can send the SMS
            // by hand.
            buffer = (new StringBuffer()).append(Lang.translate("Please send SMS")).append(" \"").append(text).append("\" ").append(Lang.translate("to")).append(" ").append(phone);
         }

         IoUtil.showInfo(navigator, buffer.toString(), true);
         this.goBack();
      }
   }
}
