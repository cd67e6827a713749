/*
 * A pseudo-account that wraps an empty ChatContact and shows as a list entry. The shared
 * ChatAccounts.contactsItem instance shows the friends icon and label, and any other instance
 * shows "Add account". When ranked, contactsItem sorts before another ShortcutAccount, and every
 * other comparison returns 1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ShortcutAccount extends ChatAccount {

    public ShortcutAccount() {
        super(new ChatContact());
    }

    public Image getIcon() {
        if (this == ChatAccounts.contactsItem)
            return Images.get(Images.friendsIcon);
        return Images.get(ChatIcons.chatIcon);
    }

    public String getTextAt(int index) {
        // Only the first text column has content; any other index gives an empty string.
        if (index != 0)
            return "";
        if (this == ChatAccounts.contactsItem)
            return Lang.translate("Friends");
        return Lang.translate("Add account");
    }

    public int compareRank(BaseItem a) {
        if ((a instanceof ShortcutAccount) && (this == ChatAccounts.contactsItem))
            return -1;
        return 1;
    }
}
