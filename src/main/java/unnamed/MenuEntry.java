/*
 * A two-line entry on the contact root screen whose title, subtitle, icon, count suffix and select
 * action depend on its target. The target is compared by identity against the contacts screen, the
 * friends screen, the profile key and the search key. Each method checks these four cases in the
 * same order. Any other target, or a line position other than 0 or 1, falls back to OptionItem.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Image;

public final class MenuEntry extends OptionItem {
   /**
    * Matched with ==, so only the same instance as a singleton screen or key is recognised.
    */
   public Object target;

   public MenuEntry(Object key) {
      super(ContactRootScreen.getInstance());
      this.target = key;
   }

   public final String getTextAt(int linePosition) {
      if(this.target == ContactsScreen.getInstance()) {
         if(linePosition == 0) {
            return Lang.translate("Contacts");
         }

         if(linePosition == 1) {
            return Lang.translate("Personal contact book");
         }
      } else if(this.target == FriendsScreen.getInstance()) {
         if(linePosition == 0) {
            return Lang.translate("Friends");
         }

         if(linePosition == 1) {
            return Lang.translate("Your Morange friends");
         }
      } else if(this.target == ContactRootScreen.profileKey) {
         if(linePosition == 0) {
            return Lang.translate("My Profile");
         }

         if(linePosition == 1) {
            // Uses the full name from the user's own profile once that profile is loaded, and the
            // app's display name before then.
            return FriendsScreen.getInstance().ownProfile == null?MORANGE.instance.getDisplayName():FriendsScreen.getInstance().ownProfile.getFullName();
         }
      } else if(this.target == ContactRootScreen.searchKey) {
         if(linePosition == 0) {
            return Lang.translate("Search for friends");
         }

         if(linePosition == 1) {
            return "";
         }
      }

      return super.getTextAt(linePosition);
   }

   public final String getSuffixLabel() {
      if(this.target == ContactsScreen.getInstance()) {
         // The suffix is the current widget count of the screen, for example "(12)" for 12
         // widgets.
         return "(" + ContactsScreen.getInstance().widgets.size() + ")";
      } else {
         return this.target == FriendsScreen.getInstance()?"(" + FriendsScreen.getInstance().widgets.size() + ")":super.getSuffixLabel();
      }
   }

   /**
    * Two lines, matching positions 0 (title) and 1 (subtitle) in getTextAt.
    */
   public final byte getMaxLines() {
      return 2;
   }

   public final Image getIcon() {
      if(this.target == ContactsScreen.getInstance()) {
         return Images.get(Images.contactsIcon);
      } else if(this.target == FriendsScreen.getInstance()) {
         return Images.get(Images.friendsIcon);
      } else if(this.target == ContactRootScreen.profileKey) {
         return Images.get(ContactIcons.homeIcon);
      } else if(this.target == ContactRootScreen.searchKey) {
         return Images.get(Images.searchIcon);
      } else {
         return super.getIcon();
      }
   }

   public final void onSelect() {
      if(this.target == ContactsScreen.getInstance()) {
         ContactsScreen.getInstance().show();
      } else if(this.target == FriendsScreen.getInstance()) {
         FriendsScreen.getInstance().show();
      } else if(this.target == ContactRootScreen.profileKey) {
         // Selecting My Profile does nothing until ownProfile is loaded.
         if(FriendsScreen.getInstance().ownProfile != null) {
            FriendScreen.openFriend(FriendsScreen.getInstance().ownProfile, false);
         }
      } else if(this.target == ContactRootScreen.searchKey) {
         (new FriendSearchForm()).show();
      } else {
         super.onSelect();
      }
   }
}
