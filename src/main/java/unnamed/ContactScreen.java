/*
 * Shows one contact as a list of action items, one for each non-empty email or phone field, plus
 * edit and invite items. Picking an item emails, calls (optionally through a MoTalk menu), opens
 * an SMS box, or sends an invite. The screen is a singleton that open reuses. goBack clears it, so
 * the next open builds a new one. Sending an SMS runs on its own thread: accept saves the number
 * and text, and run sends them and reports the result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.contact.I;

public final class ContactScreen extends SmartView implements TextListener, Runnable {

    /**
     * Singleton instance.
     */
    public static ContactScreen instance;

    public Contact contact;

    public Command editCommand;
    public Command deleteCommand;
    public OptionItem emailItem;
    public OptionItem callMobileItem;
    public OptionItem sendSmsItem;
    public OptionItem callOfficeItem;
    public OptionItem callHomeItem;
    public OptionItem editItem;
    public OptionItem inviteItem;

    public MenuCommand directCallCommand;
    public MenuCommand motalkCommand;

    /**
     * The edit and invite items and both menu commands are built once here and reused by every
     * showContact call.
     */
    public ContactScreen() {
        super(Lang.translate("Contact"), null, false);
        instance = this;
        editCommand = new Command(Lang.translate("Edit"), Command.SCREEN, 1);
        deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 2);
        editItem = new OptionItem(this, Lang.translate("Edit"), "", "", 1, Images.get(ContactIcons.selfIntroIcon), null);
        inviteItem = new OptionItem(this, Lang.translate("Invite friend to Morange"), "", "", 1, Images.get(Images.inviteIcon), null);
        motalkCommand = new MenuCommand(0, Lang.translate("MoTalk"), Command.SCREEN, 0, null);
        directCallCommand = new MenuCommand(0, Lang.translate("Direct Call"), Command.SCREEN, 1, null);
    }

    /**
     * Reuses the live screen if there is one, then refills it for the given contact before showing
     * it.
     */
    public static synchronized void open(Contact ownerEntry) {
        ContactScreen screen = (instance == null) ? new ContactScreen() : instance;
        screen.showContact(ownerEntry);
        screen.show();
    }

    /**
     * Compares by identity, so a reload happens only when the exact contact object being shown has
     * changed.
     */
    public static void refreshContact(Object contact) {
        ContactScreen screen = instance;
        if (screen != null && screen.contact == contact) screen.reloadContact();
    }

    private void reloadContact() {
        showContact(contact);
    }

    public final boolean isPagedSelection() {
        return true;
    }

    /**
     * The optional item fields are nulled before rebuilding. Otherwise activateItem could still
     * match items from a previous contact. Items are added in this order: email, mobile with SMS,
     * office, home, edit, then invite.
     */
    private void showContact(Contact ownerEntry) {
        if (ownerEntry == null) return;
        clearItems();
        emailItem = null;
        callMobileItem = null;
        sendSmsItem = null;
        callOfficeItem = null;
        callHomeItem = null;
        contact = ownerEntry;
        setIcon(ownerEntry.getIcon());
        setTitle(ownerEntry.getTextAt(0));
        String s;
        // The label depends on whether an "EmailInterface" service is registered. The item's value
        // is the address string.
        if (!StringUtil.isEmpty(s = ownerEntry.getString((byte) 1)))
            emailItem = (ServiceRegistry.lookup("EmailInterface") != null) ?
                    new OptionItem(this, Lang.translate("Write email"), s, "", 2, Images.get(ContactIcons.emailIcon), null) :
                    new OptionItem(this, Lang.translate("Email"), s, "", 2, Images.get(ContactIcons.emailIcon), null);
        if (emailItem != null) addItem(emailItem);
        if (!StringUtil.isEmpty(s = ownerEntry.getString((byte) 3))) {
            callMobileItem = new OptionItem(this, Lang.translate("Call mobile"), s, "", 2, Images.get(ContactIcons.mobileIcon), null);
            addItem(callMobileItem);
            if (SmsSupport.isSupported()) {
                sendSmsItem = new OptionItem(this, Lang.translate("Send SMS"), s, "", 2, Images.get(ContactIcons.mobileIcon), Images.get(ContactIcons.smsIcon));
                addItem(sendSmsItem);
            }
        }
        if (!StringUtil.isEmpty(s = ownerEntry.getString((byte) 5))) {
            callOfficeItem = new OptionItem(this, Lang.translate("Call office"), s, "", 2, Images.get(ContactIcons.officeIcon), null);
            addItem(callOfficeItem);
        }
        if (!StringUtil.isEmpty(s = ownerEntry.getString((byte) 4))) {
            callHomeItem = new OptionItem(this, Lang.translate("Call home"), s, "", 2, Images.get(ContactIcons.homeIcon), null);
            addItem(callHomeItem);
        }
        addItem(editItem);
        // Invite is offered only when at least one email or phone item was built.
        if (emailItem != null || callMobileItem != null || callOfficeItem != null || callHomeItem != null)
            addItem(inviteItem);
    }

    /**
     * contact is cleared before the parent goBack runs. The singleton is dropped afterwards, so
     * open then constructs a new screen.
     */
    public final void goBack() {
        contact = null;
        super.goBack();
        instance = null;
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector v) {
        addCommandSorted(v, deleteCommand);
        addCommandSorted(v, editCommand);
    }

    private void editContact() {
        (new ContactEditor()).edit(contact);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == editCommand)
            editContact();
        else if (cmd == deleteCommand) {
            addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
        }
        else if (cmd instanceof MenuCommand) {
            MenuCommand menucmd = (MenuCommand) cmd;
            if (menucmd == directCallCommand) {
                ContactsScreen.getInstance().callNumber((String) menucmd.data);
            }
            else if (menucmd == motalkCommand) {
                MoTalkApi chat = (MoTalkApi) ServiceRegistry.lookup("MoTalkInterface");
                if (chat != null) chat.prepareCall((String) menucmd.data);
            }
            // Only a menu command of kind 2 is handled here. It deletes the contact from
            // ContactsScreen with the server-notify flag set and then closes this screen. Any
            // other kind returns false, even after one of the call actions above has run.
            switch (menucmd.kind) {
                case 2: {
                    ContactsScreen.getInstance().deleteItem(contact, true);
                    goBack(); //quit contact screen
                    break;
                }
                default:
                    return false;
            }
        }
        else return false;
        return true;
    }


    public final boolean activateItem(Widget item) {
        if (item == emailItem) {
            String s = contact.getString((byte) 1);
            if (!StringUtil.isEmpty(s))
                ContactsScreen.getInstance().emailContact(contact);
            return true;
        }
        else if (item == callMobileItem || item == callOfficeItem || item == callHomeItem) {
            // The number is read back from the item's text at index 1, which is the value string
            // the phone item was built with.
            String s = ((OptionItem) item).getTextAt(1);
            if (!StringUtil.isEmpty(s)) {
                // When MoTalk is available, the number is put into both menu commands' data and a
                // choice menu is shown; handleCommand reads it back from there. Otherwise the
                // number is called directly.
                if (ServiceRegistry.lookup("MoTalkInterface") != null) {
                    Vector v = new Vector();
                    (directCallCommand).data = s;
                    motalkCommand.data = s;
                    v.addElement(motalkCommand);
                    v.addElement(directCallCommand);
                    v.addElement(MenuCommand.cancelCommand);
                    addMenu(Lang.translate("Select an action"), "[" + s + "]", null, v, 0);
                }
                else ContactsScreen.getInstance().callNumber(s);
            }
            return true;
        }
        else if (item == sendSmsItem) {
            // The title shows string slot 2 when it is non-empty, or slot 3 otherwise. This screen
            // is passed as the listener, so the text typed there arrives in accept.
            if (contact != null)
                new ValueTextBox(Lang.translate("Send SMS") + ": " + (StringUtil.isEmpty(contact.getString((byte) 2)) ? contact.getString((byte) 3) : contact.getString((byte) 2)), "", 200).open(this);
            return true;
        }
        else if (item == editItem) {
            editContact();
            return true;
        }
        else if (item == inviteItem) {
            // The invite request takes a vector holding only this contact. The thank-you notice is
            // shown right away and does not wait for a reply.
            Vector v = new Vector();
            v.addElement(contact);
            FriendsScreen.getInstance().sendRequest((byte) 34, v, null, 0);
            addMenu(Lang.translate("Information"), Lang.translate("Thank you!"), 0);
            return true;
        }
        else return super.activateItem(item);
    }

    private String phoneNumber;
    private String smsText;

    /**
     * The number is always taken from slot 3, the mobile string the SMS item was built from.
     * Sending runs on a new thread so the caller does not block on the send.
     */
    public final void accept(String text) {
        phoneNumber = contact.getString((byte) 3);
        smsText = text;
        (new Thread(this)).start();
    }

    public final void run() {
        showProgress(Lang.translate("Sending SMS"));
        boolean success = false;
        TextMessageSender smsSender = SmsSupport.createSender();
        // When no sender can be created, success stays false and the failure message is shown.
        if (smsSender != null) success = smsSender.send(phoneNumber, smsText);
        clearProgress();

        addMenu(Lang.translate("Information"), Lang.translate(success ? "SMS sent." : "Could not send SMS."), 1);
    }

}
