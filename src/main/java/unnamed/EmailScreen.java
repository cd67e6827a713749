package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.email.I;

// =============================================================================
/**
 * Mailbox screen (controller)
 */
public final class EmailScreen extends ItemListScreen implements AppComponent, MessageHandler, Indicator {
    public static EmailScreen instance;   //current active instance.
    private MORANGE host;
    //commands related to an email
    private Command replyCommand;
    private Command forwardCommand;
    private Command resendCommand;  //re-send an email
    private Command separatorCommand;

    private Command accountsCommand; //show account list
    private MenuCommand getMailCommand; //download emails from remote host
    private Command settingsCommand; //settings
    private Command helpCommand; //help

    //the number of unread emails
    private int unreadCount;
    //indicate if new email is received
    private boolean hasNewEmail;
    //total number of emails currently on the mail server.
    private int totalEmailCount;
    //for rendering new email notifications
    private Vector dashboardRows;
    //alert sound file path
    private static String alertSoundPath = "/email/alert.amr";
    //configuration parameters
    public static String keyBringToForeground = "EMAIL_BRING_TO_FOREGROUND";
    public static String keyEnableVibration = "EMAIL_ENABLE_VIBRATION";
    public static String keyEnableAudioAlert = "EMAIL_ENABLE_AUDIO_ALERT";
    public static String keyEnableBacklight = "EMAIL_ENABLE_BACKLIGHT";
    public static  String keyLastEmailbox = "LAST_EMAILBOX";
    public static String keyMaxEmailCount = "MAX_EMAILCOUNT";
    public static  String keyEnablePush = "EMAIL_ENABLE_PUSH";
    /**
     * Flags are stored as strings and are on only for exactly "1". They are read once when the
     * class loads, so changing the store later has no effect until these fields are set again.
     */
    public static  boolean bringToForeground = ConfigStore.loadConfigOrDefault(keyBringToForeground, "1").equals("1");
    public static boolean enableVibration = ConfigStore.loadConfigOrDefault(keyEnableVibration, "1").equals("1");
    public static  boolean enableAudioAlert = ConfigStore.loadConfigOrDefault(keyEnableAudioAlert, "1").equals("1");
    public static boolean enableBacklight = ConfigStore.loadConfigOrDefault(keyEnableBacklight, "0").equals("1");
    public static  boolean enablePush = ConfigStore.loadConfigOrDefault(keyEnablePush, "1").equals("1");
    public static int alertDuration;
    public static int maxSize; //maximum size allowed for downloaded email
    /**
     * Integer.parseInt throws on a non-numeric stored value, and that would fail class
     * initialisation.
     */
    public static  int lastEmailbox = Integer.parseInt(ConfigStore.loadConfigOrDefault(keyLastEmailbox, "0"));
    public static  int maxEmailCount = Integer.parseInt(ConfigStore.loadConfigOrDefault(keyMaxEmailCount, "100")); //the total number to be downloaded.
    private boolean helpShown = false;

    private EmailMessage latestUnread = null;
    private String latestUnreadLabel = null;

    //init parameters
    static {
        // This block runs after the field initialisers above, in textual order.
        alertDuration = 3000;
        maxSize = 2048;
    }

    //=========================================================================
    private EmailScreen() {
        super(Lang.translate("CEmail"), 1);
        // Set first because getInstance discards the constructor result and returns this field.
        // Anything called during construction that asks for the instance gets this object instead
        // of building another.
        instance = this;
        this.host = MORANGE.instance;
        this.hasNewEmail = false;
        this.dashboardRows = null;
        this.unreadCount = 0;
        // These priorities are relative to openCmd, so the item commands sort right after Open in
        // this order: Resend, Reply, Forward, Compose.
        this.resendCommand = new Command(Lang.translate("Resend"), Command.ITEM, super.openCmd.getPriority() + 1);
        this.replyCommand = new Command(Lang.translate("Reply"), Command.ITEM, super.openCmd.getPriority() + 2);
        this.forwardCommand = new Command(Lang.translate("Forward"), Command.ITEM, super.openCmd.getPriority() + 3);
        super.newItemCmd = new Command(Lang.translate("Compose"), Command.SCREEN, super.openCmd.getPriority() + 4);

        // Sorts directly after Delete, splitting item commands from the screen-wide ones below.
        this.separatorCommand = new Command("-", Command.SCREEN, super.deleteCmd.getPriority() + 1);

        // These four sort just ahead of Back, in this order: Get emails, Account list, Settings,
        // Help.
        this.getMailCommand = new MenuCommand(0, Lang.translate("Get emails"), Command.SCREEN, super.backCmd.getPriority() - 4, null);
        this.accountsCommand = new Command(Lang.translate("Account list"), Command.SCREEN, super.backCmd.getPriority() - 3);
        this.settingsCommand = new Command(Lang.translate("Settings"), Command.SCREEN, super.backCmd.getPriority() - 2);
        this.helpCommand = new Command(Lang.translate("Help"), Command.SCREEN, super.backCmd.getPriority() - 1);

        // Key 3 must match the key passed to networkManager.sendRequest and the one removed in
        // closeInstance.
        host.networkManager.dispatcher.addProcessor(3, this);
        updateNewEmailNotification();
        EmailInterface.ensureInstance();
        BaseScreen.addIndicator(this);
    }

    //=========================================================================
    public static AppComponent closeInstance() {
        // Returns null when nothing is open. Otherwise it unregisters everything and clears the
        // field, so the next getInstance builds a fresh screen.
        if (instance == null) {
            return null;
        }

        instance.host.networkManager.dispatcher.removeProcessor(3, instance);
        EmailInterface.dispose();
        BaseScreen.removeIndicator(instance);
        EmailScreen old = instance;
        instance = null;

        return old;
    }

    //=========================================================================
    public static synchronized EmailScreen getInstance() {
        if (instance == null) {
            new EmailScreen();
        }
        return instance;
    }

    //=========================================================================
    public final BaseItem createItem(int id) {
        return new EmailMessage(id);
    }

    //=========================================================================
    private void updateNewEmailNotification() {
        // A negative count is shown the same as zero.
        if (unreadCount <= 0) {
            InfoScreen.getInstance().addLine("NewEmail",
                    Lang.translate("No unread Email."));
        } else {
            InfoScreen.getInstance().addLine("NewEmail",
                    unreadCount + " " + StringUtil.pluralize(Lang.translate("unread email"), unreadCount));
        }
    }

    //=========================================================================
    public final void loadFromStore() {
        super.loadFromStore();
        EmailMessage email;
        // Recounted from scratch under the widgets lock; status byte 0 equal to 0 is the unread
        // test used throughout this class.
        synchronized (super.widgets) {
            unreadCount = 0;
            for (int i = 0; i < super.widgets.size(); ++i) {
                email = (EmailMessage) super.widgets.elementAt(i);
                if (email.getByte((byte) 0) == 0) {
                    ++unreadCount;
                }
            }
        }
        if (unreadCount < 0) {
            unreadCount = 0;
        }
        updateNewEmailNotification();

        // Accounts are loaded only after the email list.
        EmailAccounts.getInstance().loadFromStore();
    }

    //=========================================================================
    public final String getHelpText() {
        return I.getTitle();
    }

    //=========================================================================
    public final void populateCommands(Vector commands) {
        BaseScreen.addCommandSorted(commands, separatorCommand);
        BaseScreen.addCommandSorted(commands, settingsCommand);
        BaseScreen.addCommandSorted(commands, accountsCommand);
        // Get emails is offered only with push off and a positive server count. With push on, the
        // list is requested automatically when the count arrives.
        if (!enablePush && totalEmailCount > 0) {
            BaseScreen.addCommandSorted(commands, getMailCommand);
        }
        BaseScreen.addCommandSorted(commands, helpCommand);

        // Compose is hidden while there is no account to send from.
        if (!EmailAccounts.getInstance().hasAccounts()) {
            commands.removeElement(super.newItemCmd);
        }

        // Item commands are added only when something is selected.
        if (getCurrentItem() == null) {
            return;
        }
        // Forward is offered for any email, Reply only for received ones, and Resend only for
        // pending sends.
        BaseScreen.addCommandSorted(commands, forwardCommand);
        EmailMessage email = currentEmail();
        if (email.isReceivedState()) {
            BaseScreen.addCommandSorted(commands, replyCommand);
        }
        if (email.isSendPending()) {
            BaseScreen.addCommandSorted(commands, resendCommand);
        }
    }

    //=========================================================================
    private EmailMessage currentEmail() {
        BaseItem item = getCurrentItem();
        if (item instanceof EmailMessage) {
            return (EmailMessage) item;
        }
        return null;
    }

    //adds an email to the list
    //=========================================================================
    public final void addEmail(BaseItem item) {
        EmailMessage email = (EmailMessage) item;
        // Only unread emails raise the count. The new-email flag is set only while another screen
        // is current.
        if (email.getByte((byte) 0) == 0) {
            ++unreadCount;
            if (!isCurrent()) {
                // Repaints only on the first arrival after the flag was cleared, so the indicator
                // appears once instead of on every email.
                if (!hasNewEmail && BaseScreen.canvas.isShown()) {
                    BaseScreen.canvas.repaint();
                }
                hasNewEmail = true;
            }
            updateNewEmailNotification();
        }
        super.addItem(item);
        // The list is cut back to maxEmailCount after every addition.
        super.trimToCount(EmailScreen.maxEmailCount);
        super.refreshView();
    }

    //=========================================================================
    public final boolean handleCommand(Command c) {
        if (c == replyCommand) {
            replyToEmail(currentEmail(), false);
        } else if (c == forwardCommand) {
            forwardEmail(currentEmail());
        } else if (c == resendCommand) {
            resendEmail(currentEmail());
        } else if (c == accountsCommand) {
            EmailAccounts.getInstance().show();
        } else if (c == getMailCommand) {
            requestEmailList();
        } else if (c == settingsCommand) {
            new EmailSettings().show();
        } else if (c == helpCommand) {
            showHelp();
        } else {
            return false;
        }
        return true;
    }

    //=========================================================================
    private void showHelp() {
        new ResourceTextScreen(Lang.translate("Help") + " [" + getBaseTitle() + "]", Images.get(Images.helpIcon)).loadResource("/email/help.txt");
    }

    //=========================================================================
    public final void onActivate() {
        // Opening the mailbox clears the flag, which removes the indicator icon and the dashboard
        // notice.
        hasNewEmail = false;
        super.onActivate();
    }

    //=========================================================================
    public final void onSetupCompleted() {
        helpShown = true;
        showWithPrevious(MORANGE.instance.navigator);
    }

    //=========================================================================
    public final void show() {
        // The first-run help appears only with no emails, no accounts and no completed setup.
        // onSetupCompleted sets helpShown, so later calls go straight to the list.
        if (super.widgets.isEmpty() && !EmailAccounts.getInstance().hasAccounts() && !helpShown) {
            //first use
            MORANGE.instance.navigator.selectedItem = this;
            new EmailFirstRunScreen(Lang.translate("Help") + " [" + getBaseTitle() + "]",
                    Images.get(Images.helpIcon)).showFirstRunHelp();
        } else {
            super.show();
        }
    }

    //=========================================================================
    public final void onRefresh() {
        // Opens an empty compose form; every field is null.
        new ComposeEmailForm().compose(null, null, null, null, null, null, null);
    }

    //removes the selected item
    //=========================================================================
    public final void deleteItem(BaseItem item, boolean notifyServer) {
        if (item == null || !(item instanceof EmailMessage)) {
            return;
        }
        final EmailMessage email = (EmailMessage) item;
        // Decrements only an unread email and never below zero.
        if (email.getByte((byte) 0) == 0 && unreadCount > 0) {
            --unreadCount;
        }
        updateNewEmailNotification();

        // remove it from rms
        super.removeFromStore(email);
        super.removeItem(email);

        //inform server to delete this email
        Vector params = new Vector();
        params.addElement(email.getString((byte) 3));
        params.addElement(email.getString((byte) 0));
        sendRequest(null, new ProtocolMessage((byte) 4, params), 1);
    }

    //loads an item
    //=========================================================================
    public final void onItemSelected(BaseItem item) {
        if (item == null || !(item instanceof EmailMessage)) {
            return;
        }
        final EmailMessage email = (EmailMessage) item;
        // The read mark is stored immediately so it survives a restart. An email changed here now
        // has status 1, so the draft branch below cannot fire for it.
        if (email.getByte((byte) 0) == 0) {
            //mark it as read
            email.setByte((byte) 0, (byte) 1);
            super.addToStore(email, false);
            --unreadCount;
            hasNewEmail = false;
            updateNewEmailNotification();
        }

        if (email.getByte((byte) 0) == 4) {
            try {
                // open draft for editing
                String to = null;
                String cc = null;
                String bcc = null;
                // The lock is held while the draft fields are read and the compose form opens.
                email.lock();
                to = email.getToText();
                String subject = email.getString((byte) 1);
                String body = email.body == null ? "" : email.body.text;

                //convert HTML to plain text
                body = StringUtil.toPlainText(body);

                new ComposeEmailForm().compose(to, cc, bcc, subject, body, null, email);
                email.unlock();
            } catch (Exception x) {
                MORANGE.instance.log.logLine("openEmail: " + x);
            }
            return;
        }
        MessageViewer.show(email);
    }

    //=========================================================================
    public final void sendRequest(String requestTag, ProtocolMessage message, int storeMode) {
        // Only storeMode 0 is refused while the network state is not 1. Other modes are handed to
        // the network manager in any state.
        if (storeMode == 0 && host.networkManager.state != 1) {
            addMenu(Lang.translate("Information"), Lang.translate("You are offline."), 1);
            return;
        }
        host.networkManager.sendRequest(requestTag, 3, storeMode, message, null);
    }

    //=========================================================================
    public final void onItemAction(TextRow sel) {
        MORANGE.instance.navigator.selectedItem = this;
        // Tags match the rows built in refreshRows: summary rows carry none, the unread row
        // carries its email, and the Compose row carries KIND_PLAIN.
        Object item = sel.tag;
        if (item == null) {
            show();
        } else if (item instanceof EmailMessage) {
            onItemSelected((EmailMessage) item);
        } else if (item == TextRow.KIND_PLAIN) {
            onRefresh();
        }
    }

    //re-send an email
    //=========================================================================
    public final void resendEmail(EmailMessage email) {
        if (email == null) {
            return;
        }
        Vector params = new Vector();
        // Type 2 puts the reference id first. Type 1 is used when there is none. The email is
        // always the last parameter.
        int type = 2;
        String referenceId = email.getReferenceId();
        if (StringUtil.isEmpty(referenceId)) {
            type = 1;
        } else {
            params.addElement(referenceId);
        }
        params.addElement(email);
        // The tag is the email's string field 0. The reply comes back as requestTag in onMessage,
        // and applyEmailState finds the email by that same field.
        sendRequest(email.getString((byte) 0), new ProtocolMessage((byte) type, params), 2);
        // The confirmation is shown at once, before any reply from the server.
        BaseScreen.canvas.currentScreen.addMenu(Lang.translate("Information"), Lang.translate("Email resent."), 0);
    }

    //=========================================================================
    public final void replyToEmail(EmailMessage email, boolean replyAll) {
        if (email == null) {
            return;
        }
        email.lock();
        String to = email.getReplyAddress(); //reply to original sender
        // cc stays "" unless reply-all finds a Cc list. Reply-all also appends the original To
        // list after a comma.
        String cc = "";
        String subject = Lang.translate("Re") + ": " + email.getString((byte) 1);
        if (replyAll) {
            String tmp = email.getCcText();
            if (!StringUtil.isEmpty(tmp)) {
                cc += tmp;
            }
            tmp = email.getToText();
            if (!StringUtil.isEmpty(tmp)) {
                to += "," + tmp;
            }
        }
        // No header and no length limit, since -1 disables truncation.
        String body = buildEmailText(email, false, -1);
        email.unlock();
        Vector bodyLines = new Vector();
        bodyLines.addElement(body);

        new ComposeEmailForm().composeInMode(to, null, cc, subject, bodyLines, null, email, (byte) 1);
    }

    //=========================================================================
    private static String buildEmailText(EmailMessage email, boolean withHeader, int maxLen) {

        StringBuffer buf = new StringBuffer();
        if (withHeader) {
            buf.append("\n--- ").append(Lang.translate("Original Message")).append(" ---\n");
        }
        buf.append(Lang.translate("From")).append(": ").append(email.getFromAddress()).append("\n");
        String s = email.getToText();
        if (!StringUtil.isEmpty(s)) {
            buf.append(Lang.translate("To")).append(": ").append(s).append("\n");
        }
        s = email.getCcText();
        if (!StringUtil.isEmpty(s)) {
            buf.append(Lang.translate("Cc")).append(": ").append(s).append("\n");
        }
        long t = email.getLong((byte) 0);
        // The time line is written only for a positive timestamp.
        if (t > 0) {
            buf.append(Lang.translate("Time")).append(": ").append(DateUtil.formatFull(t)).append("\n");
        }
        s = email.body == null ? "" : email.body.text;
        // A maxLen of zero or less means no limit. With maxLen 10 and a 25-character body, the
        // first 10 characters are kept.
        if (maxLen > 0 && s.length() > maxLen) {
            s = s.substring(0, maxLen);
        }
        buf.append(s);
        return buf.toString();
    }

    //=========================================================================
    public final void forwardEmail(EmailMessage email) {
        if (email == null) {
            return;
        }
        email.lock();
        String subject = Lang.translate("Fw") + ": " + email.getString((byte) 1);
        // The "Original Message" header is added only for emails not in the received state.
        String body = buildEmailText(email, !email.isReceivedState(), -1);

        email.unlock();
        Vector attachments = null;
        Vector emailAttachments = email.attachments;
        if (emailAttachments != null && !emailAttachments.isEmpty()) {
            // Flattened into triples of two strings and an Integer per attachment. Two attachments
            // give six entries.
            attachments = new Vector();
            EmailAttachment att;
            for (int i = 0; i < emailAttachments.size(); ++i) {
                att = (EmailAttachment) emailAttachments.elementAt(i);
                attachments.addElement(att.getString((byte) 0));
                attachments.addElement(att.getString((byte) 1));
                attachments.addElement(new Integer(att.getInt((byte) 0)));
            }
        }
        ComposeEmailForm form = new ComposeEmailForm();
        Object bodyData = body;
        // The form gets a Vector of lines for received emails and a plain String otherwise.
        if (email.isReceivedState()) {
            Vector bodyLines = new Vector();
            bodyLines.addElement(body);
            bodyData = bodyLines;
        }
        form.composeInMode("", null, null, subject, bodyData, attachments, email, (byte) 2);
    }

    //=========================================================================
    final EmailMessage findEmailById(String serverId) {
        // A null or empty id returns null without scanning.
        if (StringUtil.isEmpty(serverId)) {
            return null;
        }
        EmailMessage m;
        synchronized (super.widgets) {
            for (int i = 0; i < super.widgets.size(); ++i) {
                m = (EmailMessage) super.widgets.elementAt(i);
                if (m.getString((byte) 0).equals(serverId)) {
                    return m; //found
                }
            }
        }
        return null;
    }

    //=========================================================================
    public final void onConnected() {
        EmailAccounts.getInstance().refreshAccounts();
    }

    //=========================================================================
    public final void onDisconnected() {
        sendRequest(null, new ProtocolMessage((byte) 9, null), 0);
    }

    //=========================================================================
    public final boolean isSelectable() {
        return true;
    }

    //=========================================================================
    public final Image getAppIcon() {
        return Images.get(MailIcons.appIcon);
    }

    //=========================================================================
    public final String getBaseTitle() {
        return Lang.translate("CEmail");
    }

    //=========================================================================
    public final void setRows(Vector items) {
        dashboardRows = items;
    }

    //=========================================================================
    public final void refreshRows() {
        // Read once so a concurrent setRows cannot swap the list mid-build.
        Vector items = dashboardRows;
        if (items == null) {
            return;
        }
        TextRow.resetAll(items);
        int k = 0;
        TextRow item;
        // An active, uncancelled status replaces every other row.
        if (!cancelled && !StringUtil.isEmpty(status)) {
            item = TextRow.getItem(items, k++); // 0
            item.setItem(status, null, null, this, 0);
        } else {
            if (hasNewEmail) {
                item = TextRow.getItem(items, k++); // 0
                item.setItem(Lang.translate("You have new email."),
                        null, null, this, 0); //select all emails
            } else if (unreadCount == 0) {
                item = TextRow.getItem(items, k++); // 0
                item.setItem(Lang.translate("No unread Email."),
                        null, null, null, 0);
            } else {
                item = TextRow.getItem(items, k++); // 0
                item.setItem(unreadCount
                        + " " + StringUtil.pluralize(Lang.translate("unread email"), unreadCount),
                        null, null, this, 0); //select all emails
            }
            // The lock is taken per element, and the size is rechecked each time, so widgets is
            // not held while rows are filled. Only the first unread email gets a row.
            int i = -1;
            while (true) {
                EmailMessage email;
                synchronized (super.widgets) {
                    if (++i >= super.widgets.size()) {
                        break;
                    }
                    email = (EmailMessage) super.widgets.elementAt(i);
                }
                if (email.getByte((byte) 0) != 0) {
                    continue;
                }
                // The label is rebuilt only when the first unread email changes.
                if (email != latestUnread) {
                    latestUnread = email;
                    latestUnreadLabel = email.getTextAt(0) + ": " + email.getTextAt(1);
                }
                item = TextRow.getItem(items, k++); // 1
                item.setContent(latestUnreadLabel, latestUnread.getIcon(), latestUnread.getBadge(), latestUnread, getInstance(), 0); //select the email
                break;
            }
            // The Compose row appears only when an account exists.
            if (EmailAccounts.getInstance().hasAccounts()) {
                item = TextRow.getItem(items, k++);
                item.setItem(Lang.translate("Compose"), null,
                        TextRow.KIND_PLAIN, this, 1); //post new email
            }
        }
    }

    //=========================================================================
    public final boolean hasContent() {
        // Depends on matchingItems, not on the full widget list.
        if (!super.matchingItems.isEmpty()) {
            return true;
        }
        return false;
    }

    //=========================================================================
    public final boolean needsAttention() {
        // Needs attention while loading or while new email is flagged.
        if (!loading && !hasNewEmail) {
            return false;
        }
        return true;
    }

    //=========================================================================
    public final Image getIcon() {
        return hasNewEmail ? Images.get(MailIcons.indicatorIcon) : null;
    }

    //=========================================================================
    public final void invoke() {
        // Reopens with the first item selected.
        super.selectedIndex = 0;
        show();
    }

    //=========================================================================
    public final void openUserStores(String userName) {
        // Each user gets separate email and account stores.
        super.setStore(new DualRecordStore("Email", userName));
        EmailAccounts.getInstance().setStore(new DualRecordStore("EmailAccount", userName));
    }

    //=========================================================================
    public final void requestAccountList() {
        Vector params = new Vector();
        params.addElement(Images.appVersion);
        sendRequest(null, new ProtocolMessage((byte) 8, params), 0);
    }

    //=========================================================================
    private void requestEmailList() {
        Vector params = new Vector();
        params.addElement(new Integer(getVisibleEmailCount()));
        params.addElement(new Integer(EmailScreen.maxSize));
        sendRequest(null, new ProtocolMessage((byte) 11, params), 0);
    }

    //=========================================================================
    private void applyEmailState(String serverId, Vector params) {
        if (StringUtil.isEmpty(serverId)) {
            return;
        }
        EmailMessage email = findEmailById(serverId);
        if (email == null) {
            return;
        }
        // A non-Byte first parameter throws here and onMessage catches it. Server state 0 maps to
        // 3, 1 maps to 6, and any other value, 2 included, maps to 7.
        byte state = ((Byte) params.elementAt(0)).byteValue();
        if (state == 0) {
            email.setByte((byte) 0, (byte) 3);
        } else if (state == 2 || state != 1) {
            email.setByte((byte) 0, (byte) 7);
        } else {
            email.setByte((byte) 0, (byte) 6);
        }
        // The state is stored before the list and navigator are refreshed.
        super.addToStore(email, false);
        super.refreshView();
        MORANGE.instance.navigator.refreshCurrentItem(false, false);
    }

    //=========================================================================
    public final ServiceMessage readMessage(int msgType, InputStream input) throws IOException {
        return new ProtocolMessage(input);
    }

    //=========================================================================
    private int getVisibleEmailCount() {
        // A maxEmailCount of zero or less means no cap. With 250 on the server and a cap of 100,
        // the result is 100. With 40 on the server, it is 40.
        if (EmailScreen.maxEmailCount > 0) {
            if (totalEmailCount > EmailScreen.maxEmailCount) {
                return EmailScreen.maxEmailCount;
            }
        }
        return totalEmailCount;
    }

    //=========================================================================
    private void setEmailCount(int n) {
        totalEmailCount = n;
        // The label keeps its old text for zero, but the command is hidden then anyway.
        if (n > 0) {
            getMailCommand.label = Lang.translate("Get emails") + " [" + getVisibleEmailCount() + "]";
        }
        requestRepaint();
    }

    //=========================================================================
    public final void onMessage(String requestTag, ServiceMessage message_) {
        // Failed transfers stop here.
        if (!IoUtil.checkTransferResult(message_, this)) {
            return;
        }
        try {
            ProtocolMessage message = (ProtocolMessage) message_;
            final Vector params = message.values;
            // Taken for every message, but only account messages 6 and 8 use it.
            Object pendingAccount = host.networkManager.takePendingCallback(requestTag);
            switch (message.type) {
                case 101: {
                    EmailMessage email = (EmailMessage) params.elementAt(0);
                    // Stored before the lock is released and the email is listed.
                    super.addToStore(email, true);
                    email.unlock();
                    addEmail(email);
                    MORANGE.instance.alert(alertDuration, bringToForeground, enableVibration, enableBacklight, enableAudioAlert ? alertSoundPath : null);
                    MORANGE.instance.navigator.refreshCurrentItem(false, false);
                    // Each delivered email lowers the server count by one, never below zero. For
                    // example, 5 becomes 4.
                    if (totalEmailCount > 0) {
                        setEmailCount(totalEmailCount - 1);
                    }
                    break;
                }
                case 1:
                case 2: {
                    applyEmailState(requestTag, params);
                    break;
                }
                case 3: {
                    MessageViewer.appendBodyPart(message);
                    break;
                }
                case 104: {
                    setEmailCount(((Integer) params.elementAt(0)).intValue());
                    // With push on, a count update requests the list at once.
                    if (enablePush) {
                        requestEmailList();
                    }
                    break;
                }
                case 6:
                case 8: {
                    EmailAccounts.getInstance().processMessage(message, pendingAccount);
                    break;
                }
                case 103: {
                    requestAccountList();
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure, including a bad cast, is logged and the message is dropped.
            MORANGE.instance.log.logLine("processEmail: " + ex);
        }
    }

}
