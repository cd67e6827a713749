/*
 * Settings screen where the user enters their own phone number. show rebuilds the items on every
 * call and prefills the field from MoTalkScreen.myNumber, falling back to the contact service's
 * own mobile number, with any leading plus stripped. Save validates the input, persists it to
 * config and the static cache, refreshes the MoTalk destination and goes back. Any command other
 * than Save returns false.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.motalk.I;

public final class PhoneNumberScreen extends SmartView {

    public TextItem phoneNumberField;

    public PhoneNumberScreen() {
        super(Lang.translate("Settings"), null, false);

        phoneNumberField = new TextItem(this, "+", Lang.translate("My Number"), "", 50, TextField.PHONENUMBER, true, -1);
    }

    public final void show() {
        // Clearing first keeps repeated show calls from stacking duplicate entries.
        clearItems();
        ContactApi contacts = (ContactApi)ServiceRegistry.lookup("ContactInterface");

        // When no "ContactInterface" service is registered, the fallback number is an empty
        // string.
        String profileNumber = contacts != null ? contacts.getOwnMobileNumber() : "";

        phoneNumberField.setValue(StringUtil.removePrefix(StringUtil.orDefault(MoTalkScreen.myNumber, StringUtil.normalize(profileNumber)), "+"));

        addSimpleEntry(Lang.translate("Please set your phone number to enjoy great calling rates."));
        addSimpleEntry("\n");
        addSimpleEntry(Lang.translate("My Number"));
        addItem(phoneNumberField);
        addSimpleEntry("\n");
        addSimpleEntry(Lang.translate("Please top up your Morange account to use this service.") + " " + Lang.translate("Visit www.morange.com for more information."));

        rebuildCommandItems();
        super.show();
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    public final void populateCommands(Vector cmds) {
        addCommandSorted(cmds, SmartView.saveCommand);
        addCommandSorted(cmds, SmartView.backCommand);
    }

    public final boolean handleCommand(Command cmd) {
        if(cmd == SmartView.saveCommand) {
            if(savePhoneNumber()) {
                MoTalkScreen.getInstance().updateDestination();
                goBack();
            }

            return true;
        }

        return false;
    }

    private boolean savePhoneNumber() {
        String phoneNumber;

        // Strips a leading plus and then a leading 00, so "+0044123" becomes "0044123" and then
        // "44123".
        phoneNumber = StringUtil.removePrefix(phoneNumberField.value, "+");
        phoneNumber = StringUtil.removePrefix(phoneNumber, "00");

        // An empty number shows a reminder and returns false, so handleCommand neither updates the
        // destination nor leaves the screen.
        if(StringUtil.isEmpty(phoneNumber)) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please input your phone number") + " " + Lang.translate("(including the area code)"), 1);
            return false;
        }

        // Stored both in config and in the static field that show reads first, so reopening the
        // screen shows the new value.
        ConfigStore.saveConfig("MOTALK_MY_NUMBER", phoneNumber);

        MoTalkScreen.myNumber = phoneNumber;

        return true;
    }
}
