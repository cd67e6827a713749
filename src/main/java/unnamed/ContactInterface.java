/*
 * Singleton that implements ContactApi and registers itself with ServiceRegistry when constructed.
 * ensureInstance creates it lazily, and destroy unregisters it and clears the reference. Chat text
 * and pictures for a friend go out as requests through FriendsScreen. Contact creation, lookup and
 * selection are delegated to ContactsScreen, and name resolution consults contacts before friends.
 */
package unnamed;

import java.util.Vector;

public final class ContactInterface implements ContactApi {

   public static ContactInterface instance;

   public ContactInterface() {
      ServiceRegistry.register(this);
   }

   public final static void destroy() {
      ServiceRegistry.unregister(instance);
      instance = null;
   }

   public static void ensureInstance() {
      if (instance != null)
         return;
      instance = new ContactInterface();
   }

   public final String getName() {
      return "ContactInterface";
   }

   /**
    * The request body is the friend's int field 0, then the property byte (0 for text, 2 for
    * picture), then the raw value, sent as request type 1.
    */
   private static void sendPacket(Object item, byte property, byte[] value) {
      Vector fields = new Vector();
      fields.addElement(new Integer(((Friend) item).getInt((byte) 0)));
      fields.addElement(new Byte(property));
      fields.addElement(value);

      FriendsScreen.getInstance().sendRequest((byte) 1, fields, null, 0);
   }

   public final void sendChatText(Object item, String newText) {
      sendPacket(item, (byte) 0, StringUtil.encode(newText));
   }

   public final void sendChatPicture(Object item, byte[] newData) {
      sendPacket(item, (byte) 2, newData);
   }

   public final void refreshFriend(Object item) {
      FriendScreen.refresh(item);
   }

   public final void clearChatSession(Object item) {
      ((Friend) item).chatId = null;
   }

   /**
    * The new Contact gets id -1, and each argument is placed in its field slot. addOrFind returns
    * an existing match or null, and the editor opens that match if one exists, otherwise the new
    * contact.
    */
   public final void addContact(String name,
           String email, String homePhone, String officePhone,
           String mobile, boolean edit) {
      Contact c = new Contact(-1);
      c.setString((byte) 2, name);
      c.setString((byte) 1, email);
      c.setString((byte) 4, homePhone);
      c.setString((byte) 5, officePhone);
      c.setString((byte) 3, mobile);
      Contact found = ContactsScreen.getInstance().addOrFind(c);

      if (edit)
         new ContactEditor().edit(found == null ? c : found);
   }

   public final boolean hasContactWithMobile(String mobile) {
      if (ContactsScreen.getInstance().findByPhone(mobile) != null)
         return true;
      return false;
   }

   /**
    * When there are no contacts, the listener is not installed and false is returned.
    */
   public final boolean pickContact(ContactSelectionListener store) {
      if (ContactsScreen.getInstance().hasContacts()) {
         ContactsScreen.getInstance().setSelectionListener(store);
         return true;
      }
      return false;
   }

   public final void showContacts() {
      ContactsScreen.getInstance().show();
   }

   public final void showFriendDetails(Object item) {
      FriendsScreen.getInstance().onItemSelected((Friend) item);
   }

   public final void showFriends() {
      FriendsScreen.getInstance().show();
   }

   /**
    * Returns an empty string when no own profile is loaded; otherwise returns the profile's field
    * 3.
    */
   public final String getOwnMobileNumber() {
      BaseItem profile;
      if ((profile = FriendsScreen.getInstance().ownProfile) == null)
         return "";

      return profile.getString((byte) 3);
   }

   /**
    * Contacts are searched on any field first, returning contact field 2. If none matches, friends
    * are searched by name, returning friend field 4. If both fail, the result is an empty string.
    */
   public final String resolveName(String number) {
      BaseItem contact;
      if ((contact = ContactsScreen.getInstance().findByAnyField(number)) == null) {
         BaseItem friend;
         if ((friend = FriendsScreen.getInstance().findFriendByName(number)) == null)
            return "";

         return friend.getString((byte) 4);
      }
      return contact.getString((byte) 2);
   }
}
