package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SubscriptionScreen extends SmartView implements Runnable {
   private MORANGE mainMidlet = MORANGE.instance;
   private Command cmdContinue;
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

   public SubscriptionScreen(String s) {
      super(Lang.translate("Subscription"), (Image)null, false);
      String appProperty;
      if (!StringUtil.isEmpty(appProperty = ((MIDlet)this.mainMidlet).getAppProperty("SubOps"))) {
         this.operatorNames = StringUtil.split(appProperty, ";");
         this.operatorNumbers = StringUtil.split(((MIDlet)this.mainMidlet).getAppProperty("SubOpNos"), ";");
         this.operatorKeywords = StringUtil.split(((MIDlet)this.mainMidlet).getAppProperty("SubOpOps"), ";");
         this.operatorUnsubKeywords = StringUtil.split(((MIDlet)this.mainMidlet).getAppProperty("SubOpUnOps"), ";");
         this.operatorHelpNumbers = StringUtil.split(((MIDlet)this.mainMidlet).getAppProperty("SubOpHlpNos"), ";");
         this.operatorList = new OptionList(this, Lang.translate("Subscribe to operator"), this.operatorNames, (Image[])null, -1);
      }

      this.cmdContinue = new Command(Lang.translate("Continue"), 1, okCommand.getPriority());
      String s1 = StringUtil.removeSuffix(s, Lang.defaultEmailDomain);
      if (!StringUtil.isEmpty(this.mainMidlet.domain)) {
         s1 = StringUtil.removeSuffix(s1, this.mainMidlet.domain);
      }

      this.usernameField = new TextItem(this, Lang.translate("Username"), (String)null, s1, 32, 524289, true, -1);
      if (this.operatorList != null) {
         this.addItem(this.operatorList);
      }

      this.addItem(this.usernameField);
      if (!StringUtil.isEmpty(this.mainMidlet.domain) && this.mainMidlet.showPtr) {
         this.usernameLabel = this.addSimpleEntry(StringUtil.repeat(' ', 2 + font.stringWidth(Lang.translate("Username")) / font.charWidth(' ')) + this.mainMidlet.domain);
      }

      this.addHeaderItem();
      this.infoItem = this.addSimpleEntry(" ");
      this.startPreparing();
      this.onItemFocused(this.operatorList);
   }

   private void sendUnsubscribeInfo() {
      if (this.operatorList == null) {
         return;
      }

      int selected = this.operatorList.selectedIndex;
      String username = this.usernameField.value;
      if (selected < 0) {
         return;
      }

      // fall back to the first entry when the list is shorter than the operator list
      String[] names;
      int i1;
      if (selected >= this.operatorUnsubKeywords.length) {
         names = this.operatorUnsubKeywords;
         i1 = 0;
      } else {
         names = this.operatorUnsubKeywords;
         i1 = selected;
      }

      String s;
      if ((s = names[i1]).indexOf("%USER%") >= 0 && StringUtil.isEmpty(username)) {
         return;
      }

      String s1 = StringUtil.replace(s, "%USER%", MORANGE.addDomain(username));
      String s2 = this.operatorNumbers[selected];
      this.infoItem.setDisplayText(Lang.translate("To unsubscribe from this service") + ", " + Lang.translate("Please send SMS") + " \"" + s1 + "\" " + Lang.translate("to") + " " + s2 + ".");

      try {
         Thread.sleep(200);
      } catch (Exception ignored) {
      }

      this.startPreparing();
   }

   private void updateUsernameHint() {
      if (this.operatorList == null) {
         return;
      }

      String s;
      boolean z = (s = this.getSelectedKeyword()).indexOf("%USER%") >= 0;
      this.usernameField.setVisible(z);
      if (this.usernameLabel != null) {
         this.usernameLabel.setVisible(z);
      }

   }

   public final void onItemFocused(Widget widget) {
      if (widget == this.operatorList || widget == this.usernameField) {
         this.sendUnsubscribeInfo();
         this.updateUsernameHint();
      }

   }

   private boolean computeTotalHeight() {
      String s = this.usernameField.value.toLowerCase();
      String s1;
      boolean needsUser = (s1 = this.getSelectedKeyword()).indexOf("%USER%") >= 0;
      String s2 = null;
      if (needsUser && StringUtil.isEmpty(s)) {
         s2 = Lang.translate("Please input username.");
      }

      int selected = this.operatorList == null ? -1 : this.operatorList.selectedIndex;
      if (StringUtil.isEmpty(s2) && selected < 0) {
         s2 = Lang.translate("Please select an operator.");
      }

      if (!StringUtil.isEmpty(s2)) {
         this.addMenu(Lang.translate("Reminder"), s2, 1);
         return false;
      } else {
         String s3 = MORANGE.addDomain(s);
         ((BaseScreen)this.mainMidlet.navigator).dismissMenu();
         this.refreshItems();
         this.username = s3.toLowerCase();
         Thread thread = new Thread(this);
         thread.start();
         return true;
      }
   }

   public final void goBack() {
      super.goBack();
      if (!this.mainMidlet.navigator.menuVisible) {
         this.mainMidlet.navigator.showWelcome();
      }

   }

   private void refreshItems() {
      super.goBack();
   }

   public final String getHelpText() {
      return this.title;
   }

   public final void populateCommands(Vector vector) {
      BaseScreen.addCommandSorted(vector, this.cmdContinue);
   }

   public final boolean handleCommand(Command command) {
      if (command == this.cmdContinue) {
         this.computeTotalHeight();
         return true;
      } else {
         return false;
      }
   }

   private String getSelectedKeyword() {
      if (this.operatorList == null) {
         return "";
      } else {
         int selected;
         if ((selected = this.operatorList.selectedIndex) < 0) {
            return "";
         } else {
            String[] c;
            int i1;
            if (selected >= this.operatorKeywords.length) {
               c = this.operatorKeywords;
               i1 = 0;
            } else {
               c = this.operatorKeywords;
               i1 = selected;
            }

            return c[i1];
         }
      }
   }

   public final void run() {
      while(!((BaseScreen)this.mainMidlet.navigator).isCurrent()) {
         try {
            Thread.sleep(500);
         } catch (Exception ignored) {
         }
      }

      canvas.currentScreen.requestRepaint();
      ((BaseScreen)this.mainMidlet.navigator).showProgress(Lang.translate("Processing"));
      if (this.operatorList != null && this.operatorList.selectedIndex >= 0) {
         int selected = this.operatorList.selectedIndex;
         String s;
         String s1 = StringUtil.replace(s = this.getSelectedKeyword(), "%USER%", this.username);
         String s2 = this.operatorNumbers[selected];
         MainMenuScreen navigator;
         StringBuffer buffer;
         if (SmsSupport.createSender().send(s2, s1)) {
            navigator = this.mainMidlet.navigator;
            buffer = (new StringBuffer()).append(Lang.translate("Thank you. You will receive a confirmation SMS shortly.")).append(!StringUtil.isEmpty(this.operatorHelpNumbers[selected]) && !this.operatorHelpNumbers[selected].equals("-") ? " " + Lang.translate("For help, please call") + " " + this.operatorHelpNumbers[selected] + "." : "");
         } else {
            navigator = this.mainMidlet.navigator;
            buffer = (new StringBuffer()).append(Lang.translate("Please send SMS")).append(" \"").append(s1).append("\" ").append(Lang.translate("to")).append(" ").append(s2);
         }

         IoUtil.showInfo(navigator, buffer.toString(), true);
         this.goBack();
      }
   }
}
