/*
 * Runs the call screen for service 24: the user types a destination number, and the screen asks
 * the server for an estimated talk time and then places calls. Focusing the phone field normalizes
 * the number, looks up a contact name and, while the network state is 1, sends a type 2 request
 * tagged with the number. Starting a call sends a type 1 request with the user's own number and
 * the destination. Replies come back through readMessage and onMessage, which show talk time or
 * call results and store placed calls in CallRecordList. The constructor registers the screen as
 * the static instance and as a listener, and close() undoes those registrations.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.motalk.I;

/**
 * MoTalk screen
 */

public final class MoTalkScreen extends SmartView
implements AppComponent, MessageHandler, BalanceListener {

    // Singleton
    public static MoTalkScreen instance = null;
    /**
     * The constructor assigns instance itself, so the result of new is not kept here.
     */
    public static synchronized MoTalkScreen getInstance() {
        // Create instance when this function is invoked for the first time
        if (instance == null) {
            new MoTalkScreen();
        }
        return instance;
    }
    /**
     * Reverses the registrations made in the constructor and returns the old instance, or null
     * when none exists.
     */
    public static AppComponent close() {
        if (instance == null) return null;
        // Unregister MoTalk client
        instance.app.networkManager.dispatcher.removeProcessor(24, instance);
        MoTalkBridge.unregister();
        StatusScreen.getInstance().removeListener(instance);
        MoTalkScreen previous = instance;
        instance = null;
        return previous;
    }

    // Storage
    public static String lastDestination = ConfigStore.loadConfig("MOTALK_LAST_DEST");
    /**
     * Loaded from configuration when the class loads; while it is empty, show() and startCall()
     * open PhoneNumberScreen.
     */
    public static String myNumber = ConfigStore.loadConfig("MOTALK_MY_NUMBER");
    private MORANGE app;
    /**
     * Set by setRows; refreshRows does nothing while it is null.
     */
    private Vector dashboardRows;

    // Local commands
    public Command historyCommand, contactsCommand, settingsCommand, callCommand;

    // Local items
    public TextItem      phoneField;
    public PlainTextItem     balanceLabel, resultLabel, statusLabel;

    /**
     * Constructor
     */
    public MoTalkScreen() {
        super(Lang.translate( "CMoTalk" ), null, false);

        // Set this as new instance
        instance = this;

        // Init variables
        dashboardRows = null;
        app = MORANGE.instance;

        // Register MoTalk client
        MORANGE.instance.networkManager.dispatcher.addProcessor(24, this);

        // Init commands
        callCommand = new Command(Lang.translate("Call"), Command.SCREEN, 0);
        historyCommand = new Command(Lang.translate("History"), Command.SCREEN, 1);
        contactsCommand = new Command(Lang.translate("Contacts"), Command.SCREEN, 2);
        settingsCommand = new Command(Lang.translate("Settings"), Command.SCREEN, 3);

        // Create items
        balanceLabel = new PlainTextItem(this, "", 27);
        phoneField = new TextItem(this, "+", Lang.translate("Phone Number"), "",
            50, 3, true, -1);
        resultLabel = new PlainTextItem(this, "", 26);
        statusLabel = new PlainTextItem(this, "\n", 6);

        // Connect logic to listener
        MoTalkBridge.register();
        // Removed again in close().
        StatusScreen.getInstance().addListener(this);
    }

    /**
     * Refreshes the balance line from app.balance, and the status bar only while this screen is
     * current.
     */
    private void updateBalance() {
        // Display credit balance
        balanceLabel.setText(Lang.translate("Balance")+": "+app.balance);
        // Update status bar
        if (isCurrent()) startPreparing();
    }

    /**
     * Override the show() function
     */
    public void show() {
        // When the field is empty it is filled from lastDestination with "+" and then "00"
        // removed, e.g. "0049123" becomes "49123".
        String mobileNumber = phoneField.value;
        ServiceRegistry.lookup("ContactInterface");
        if (StringUtil.isEmpty(mobileNumber)) {
            mobileNumber = StringUtil.normalize(lastDestination);
            phoneField.setValue(StringUtil.removePrefix(StringUtil.removePrefix(mobileNumber, "+"), "00"));
        }
        // All items are rebuilt in a fixed order on each show.
        clearItems();
        addItem(balanceLabel);
        addSimpleEntry("\n");
        addIndentedEntry(Lang.translate("Phone Number"), 16);
        addItem(resultLabel);
        addItem(phoneField);
        addItem(statusLabel);

        addSimpleEntry("\n");
        // The image carries callCommand as data, which is how activateItem recognises the call
        // button.
        addItem(new ImageItem(this, 
            Images.get(MoTalkIcons.callKey), 7
        )).setData(callCommand).setKey("call");
        addSimpleEntry("\n");

        // Show the form
        rebuildCommandItems();
        updateBalance();
        // Runs the same normalization, name lookup and talk-time check as focusing the phone
        // field.
        updateDestination();
        super.show();

        // Ask for the own number first
        if (StringUtil.isEmpty(myNumber)) {
           // Opened after the screen is shown, so the user comes back to this screen once the own
           // number is set.
           new PhoneNumberScreen().show();
        }
    }

    public void updateDestination() {
        onItemFocused(phoneField);
    }

    /**
     * Override the onItemFocused() function
     * @param item Item
     */
    public void onItemFocused(Widget item) {
        // Only the phone field triggers lookup and checking.
        if (item == phoneField) {
            String phoneNumber = phoneField.value;

            // Fix phone number
            phoneNumber = StringUtil.removePrefix(StringUtil.removePrefix(phoneNumber, "+"), "00");
            // The stripped number is written back so the talk-time check and any later call use
            // it.
            phoneField.setValue(phoneNumber);

            // Retrieve contact name
            ContactApi contactApi = (ContactApi) ServiceRegistry.lookup("ContactInterface");
            // With no contact service registered the name is empty.
            String contactName = contactApi == null ? "" : contactApi.resolveName(phoneNumber);
            // Brackets are added only around a non-empty name.
            resultLabel.setText(StringUtil.isEmpty(contactName) ?
                    contactName : "[" + contactName + "]");

            adjustSuspendDepth(false);
            if (StringUtil.isEmpty(phoneNumber)) {
                statusLabel.setText(Lang.translate("Please input a phone number")
                    + " " + Lang.translate("(including the area code)"));
            } else {
                // Check the talk time for this number
                checkTalkTime();
            }
            adjustSuspendDepth(true);
        }
    }

    private void checkTalkTime() {
        String phnum = phoneField.value;
        // Without network state 1 no request is sent and the status line is hidden.
        if (MORANGE.instance.networkManager.state != 1) {
            statusLabel.setVisibleAndRefresh(false, false);
        } else {
            statusLabel.setVisibleAndRefresh(true, false);
            statusLabel.setText(Lang.translate("Checking balance")+"...");
            Vector numbers = new Vector();
            numbers.addElement(myNumber);
            numbers.addElement(phnum);
            // Type 2 request with [myNumber, destination] and a new id; the destination is passed
            // as the pending object so the reply can be matched to the field in onMessage.
            sendRequest((byte) 2, numbers, IoUtil.nextId(), 0, phnum);
        }
        startPreparing();
    }

    /**
     * Override the activateItem() function
     * @return true if the item was handled
     */
    public boolean activateItem(Widget item) {
        // The call button carries the call command
        if (item.data == callCommand) {
            // The call starts only when requireOnline returns true, but the button counts as
            // handled either way.
            if (requireOnline()) startCall();
            return true;
        }
        return super.activateItem(item);
    }

    public void setPhoneNumber(String phnum) {
        // Normalized the same way as on focus before the screen is shown with the navigator as its
        // previous screen.
        phoneField.setValue(StringUtil.removePrefix(StringUtil.removePrefix(phnum, "+"), "00"));
        super.showWithPrevious(app.navigator);
    }

    /**
     * Override the populateCommands function
     * @param commands Menu list
     */
    public void populateCommands(Vector commands) {
        // Add commands
        if (ServiceRegistry.lookup("ContactInterface") != null)
            BaseScreen.addCommandSorted(commands, contactsCommand);
        BaseScreen.addCommandSorted(commands, historyCommand);
        BaseScreen.addCommandSorted(commands, settingsCommand);
    }

    /**
     * Override the handleCommand function
     * @param command Command
     * @return true if the command was handled
     */
    public boolean handleCommand(Command command) {
        // Handle the command
        if (command == callCommand) {
            if (requireOnline()) startCall();
        }
        else if (command == contactsCommand) {
            // This screen is left before the contact list is shown.
            goBack();
            ((ContactApi)ServiceRegistry.lookup(
                "ContactInterface")).showContacts();
        }
        else if (command == historyCommand) {
            CallRecordList.getInstance().show();
        }
        else if (command == settingsCommand) {
            new PhoneNumberScreen().show();
        }
        else return false;
        return true;
    }

    private void startCall() {
        String phnum;
        // The user's own number must be set first; otherwise the settings screen opens and no call
        // is made.
        if(StringUtil.isEmpty(phnum = myNumber)) {
            new PhoneNumberScreen().show();
            return;
        }
        // An empty destination is ignored without any message.
        if (StringUtil.isEmpty(phnum = phoneField.value)) return;
        // Save phone number for next time
        ConfigStore.saveConfig("MOTALK_LAST_DEST", phnum);
        // Stored in configuration and in the static field so show() can prefill it next time.
        lastDestination = phnum;
        // Place a call
        statusLabel.setText(Lang.translate("Calling")+"...");
        startPreparing();
        Vector numbers = new Vector();
        numbers.addElement(myNumber);
        numbers.addElement(phnum);
        // Sent with no request id and no pending object; the reply is handled by case 1 in
        // onMessage.
        sendRequest((byte) 1, numbers, null, 0, null);
    }

    public void onConnected() {
        // Request current balance
        StatusScreen.getInstance();
        // A balance request is made on each connect.
        StatusScreen.requestBalance();
    }

    public void onDisconnected() {}

    public void openUserStores(String from) {
        // Call history is kept in a store named "CallRec" for the current user.
        CallRecordList.getInstance().setStore(new DualRecordStore("CallRec", app.userName));
    }

    public void loadFromStore() {
        CallRecordList.getInstance().loadFromStore();
    }

    public boolean isSelectable() {
        return true;
    }

    public String getBaseTitle() { return Lang.translate("CMoTalk"); }
    public String getHelpText() {
        return I.getTitle();
    }

    public Image getAppIcon() { return Images.get(MoTalkIcons.iconKey); }
    public void setRows(Vector toFill) {
        dashboardRows = toFill;
    }
    public void refreshRows() {
        Vector items = dashboardRows;
        if (items == null) return;
        TextRow.resetAll(items);
        // Only the first row gets content after all rows are reset.
        TextRow.getItem(items, 0).setContent(Lang.translate("motalk_"), null, null, null, this, 0);
    }
    public boolean hasContent() {
        return true;
    }
    public boolean needsAttention() { return false; }
    public boolean isLoading() { return false; }
    public void onItemAction(TextRow row) {
        show();
    }

    // Messaging code

    private static void sendRequest(byte type, Vector numbers,
            String requestId, int i, Object pending) {
        // Wraps the type and the number list in a NumberPairRecord and sends it on service 24.
        NumberPairRecord request = new NumberPairRecord(type, numbers);
        MORANGE.instance.networkManager.sendRequest(requestId, 24, i, request, pending);
    }

    public void onBalanceChanged() {
        // Update user credit
        updateBalance();
    }

    public ServiceMessage readMessage(int messageType, InputStream is)
    throws IOException {
        ServiceMessage result;
        switch (messageType) {
        // Only service 24 is decoded; any other type yields null.
        case 24 : 
            result = new NumberPairRecord(is);
            break;
        default: 
            result = null;
            break;
        }
        return result;
    }

    public void onMessage(String requestId, ServiceMessage message) {
        // Any exception while handling a reply, including a failed cast of a field, is logged and
        // the reply is dropped.
        try {

        CallRecord callRecord;
        int talkSeconds;
        int talkMinutes;
        byte errcode;
        NumberPairRecord reply = (NumberPairRecord)message;
        Vector fields = reply.values;
        switch (reply.type) {

        case 1: 
            // A type 1 reply holds [Byte error code, Integer seconds]; minutes use integer
            // division, e.g. 150 seconds gives 2.
            errcode = (Byte)fields.elementAt(0);
            talkMinutes = (Integer)fields.elementAt(1) / 60;
            // Code 0 stores a call record with the current number, the resolved name label and the
            // current time; code 2 means the server is busy; any other code is shown as a number.
            if (errcode == 0) {
                callRecord = new CallRecord(phoneField.value,
                    resultLabel.text, System.currentTimeMillis());
                CallRecordList.getInstance().addAndStoreItem(callRecord);
                statusLabel.setText(Lang.translate("Call placed.")+"\n"+
                    StringUtil.replace(Lang.translate("Estimated talk time: %TIME% minutes."),
                        "%TIME%", String.valueOf(talkMinutes)));
            } else if (errcode == 2) {
                statusLabel.setText(Lang.translate("Server busy. Please try again later."));
            } else {
                statusLabel.setText(Lang.translate("Call failed.")+" "+
                    StringUtil.replace("(Code: %ERROR%).",
                        "%ERROR%", String.valueOf(errcode)));
            }
            startPreparing();
            break;

        case 2: 
            // Process only those that match the current number
            if (!StringUtil.equals((String)app.networkManager.takePendingCallback(
                    requestId), phoneField.value))
                break;
            // Reached only when the number stored for this request equals the current field value,
            // so replies for earlier numbers are dropped.
            statusLabel.setVisibleAndRefresh(true, false);

            talkSeconds = (Integer)fields.elementAt(0);

            // Zero means no balance, negative values are error codes with -2 for a busy server,
            // and positive seconds become minutes, e.g. 185 gives 3.
            if (talkSeconds == 0) {
                statusLabel.setText(Lang.translate("Not enough balance. Please top-up your Morange account."));
            } else if (talkSeconds < 0) {
                statusLabel.setText(Lang.translate("Could not retrieve the talk time.")+" "+
                        StringUtil.replace("(Code: %ERROR%).",
                        "%ERROR%", String.valueOf(talkSeconds))+" "+
                        Lang.translate(talkSeconds == -2
                        ? "Server busy. Please try again later."
                        : "Forgot area code?"));
            } else {
                talkMinutes = talkSeconds / 60;
                statusLabel.setText(StringUtil.replace(
                        Lang.translate("Estimated talk time: %TIME% minutes."),
                        "%TIME%", String.valueOf(talkMinutes)));
            }
            startPreparing();
            break;

        case 10: 
            // A type 10 reply checks the talk time again and requests a new balance.
            checkTalkTime();
            StatusScreen.getInstance();
            StatusScreen.requestBalance();
            break;

        default: 
        } // switch

        } catch (Exception e) {
            MORANGE.instance.log.logLine("ProcessMoTalk: "+e);
        }
    }
}
