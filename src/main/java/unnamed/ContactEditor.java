/*
 * Form with five text fields for a contact's name, email and three phone numbers. edit fills the
 * fields from a contact's string slots, or clears them for a new contact, and shows the form. The
 * save command builds a temporary contact from the fields and rejects it when empty. Otherwise it
 * merges that into the edited or matching listed contact, stores it, re-adds it to the list,
 * refreshes its screen and sends an add request. goBack drops the edited contact reference.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.contact.I;

/** Form to create a new phone contact or edit an existing one. */
public final class ContactEditor extends SmartView {
    private TextItem nameField;
    private TextItem emailField;
    private TextItem mobileField;
    private TextItem officeField;
    private TextItem homeField;
    private Contact contact;

    public ContactEditor() {
        super("", null, false);
        nameField = new TextItem(this, Lang.translate("Name"), null, null, 100, TextField.ANY, false, 0);
        emailField = new TextItem(this, Lang.translate("Email"), null, null, 100, TextField.EMAILADDR, false, 0);
        mobileField = new TextItem(this, Lang.translate("Mobile"), null, null, 40, TextField.PHONENUMBER, false, 0);
        officeField = new TextItem(this, Lang.translate("Office"), null, null, 40, TextField.PHONENUMBER, false, 0);
        homeField = new TextItem(this, Lang.translate("Home"), null, null, 40, TextField.PHONENUMBER, false, 0);
        addItem(nameField);
        addItem(emailField);
        addItem(mobileField);
        addItem(officeField);
        addItem(homeField);
        rebuildCommandItems();
    }

    /** Opens the form for the given contact, or for a new one when it is null. */
    public final void edit(Contact c) {
        setTitle(Lang.translate(c == null ? "New Contact" : "Edit Contact"));
        contact = c;
        // Slots: 2 name, 1 email, 3 mobile, 5 office, 4 home; saveContact writes back to the same
        // slots.
        nameField.setValue(c == null ? null : c.getString((byte) 2));
        emailField.setValue(c == null ? null : c.getString((byte) 1));
        mobileField.setValue(c == null ? null : c.getString((byte) 3));
        officeField.setValue(c == null ? null : c.getString((byte) 5));
        homeField.setValue(c == null ? null : c.getString((byte) 4));
        show();
    }

    private boolean saveContact() {
        // A temporary contact with id -1 collects the field values before they are merged into the
        // real one.
        Contact edited = new Contact(-1);
        edited.setString((byte) 2, nameField.value);
        edited.setString((byte) 1, emailField.value);
        edited.setString((byte) 3, mobileField.value);
        edited.setString((byte) 5, officeField.value);
        edited.setString((byte) 4, homeField.value);
        // When every field is empty, a reminder is shown and false keeps the form open.
        if (!edited.hasContent()) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please enter a name, an email address or a phone number."), 1);
            return false;
        }
        ContactsScreen list = ContactsScreen.getInstance();
        if (contact == null) {
            // a new contact is added and sent; an equal one already listed is updated instead
            contact = list.addOrFind(edited);
        }
        // If contact is still null here, nothing is stored or sent, and true still closes the
        // form.
        if (contact != null) {
            contact.mergeFrom(edited);
            list.addToStore(contact, true);
            // Removing and then adding the contact re-inserts it, so the list reflects the changed
            // fields.
            list.removeItem(contact);
            list.addItem(contact);
            ContactScreen.refreshContact(contact);
            list.sendAddRequest(contact);
        }
        return true;
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector out) {
        BaseScreen.addCommandSorted(out, saveCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if (cmd == saveCommand) {
            if (saveContact()) {
                goBack();
            }
            // True means the command was handled, even when saving failed and the form stays open.
            return true;
        }
        return false;
    }

    public final void goBack() {
        // Drops the reference to the edited contact when the form is left.
        contact = null;
        super.goBack();
    }
}
