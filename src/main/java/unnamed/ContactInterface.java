package unnamed;

import java.util.Vector;

public final class ContactInterface implements FeedActions {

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
      ContactInterface ic = new ContactInterface();
      instance = ic;
   }

   public final String getName() {
      return "ContactInterface";
   }

   private static void sendPacket(Object item, byte property, byte[] value) {
      Vector fields = new Vector();
      fields.addElement(new Integer(((Friend) item).getInt((byte) 0)));
      fields.addElement(new Byte(property));
      fields.addElement(value);

      FriendsScreen.getInstance().sendRequest((byte) 1, fields, null, 0);
   }

   public final void setItemTitle(Object item, String newText) {
      sendPacket(item, (byte) 0, StringUtil.encode(newText));
   }

   public final void setItemData(Object item, byte[] newData) {
      sendPacket(item, (byte) 2, newData);
   }

   public final void deleteItem(Object item) {
      FriendScreen.refresh(item);
   }

   public final void shareItem(Object item) {
      ((Friend) item).chatId = null;
   }

   public final void sendEmail(String name,
           String mobile, String workTel, String fax,
           String email, boolean view) {
      Contact c = new Contact(-1);
      c.setString((byte) 2, name);
      c.setString((byte) 1, mobile);
      c.setString((byte) 4, workTel);
      c.setString((byte) 5, fax);
      c.setString((byte) 3, email);
      Contact found = ContactsScreen.getInstance().addOrFind(c);

      if (view)
         new ContactEditor().edit(found == null ? c : found);
   }

   public final boolean isValidUrl(String url) {
      if (ContactsScreen.getInstance().findByPhone(url) != null)
         return true;
      return false;
   }

   public final boolean handleResult(ContactSelectionListener store) {
      if (ContactsScreen.getInstance().hasContacts()) {
         ContactsScreen.getInstance().setSelectionListener(store);
         return true;
      }
      return false;
   }

   public final void clearAll() {
      ContactsScreen.getInstance().show();
   }

   public final void openItem(Object item) {
      FriendsScreen.getInstance().onItemSelected((Friend) item);
   }

   public final void refresh4() {
      ((SmartView) FriendsScreen.getInstance()).show();
   }

   public final String getTitle() {
      BaseAccount current;
      if ((current = FriendsScreen.getInstance().currentFriend) == null)
         return "";

      return current.getString((byte) 3);
   }

   public final String resolveName(String tag) {
      BaseAccount me;
      if ((me = ContactsScreen.getInstance().findByAnyField(tag)) == null) {
         BaseAccount friend;
         if ((friend = FriendsScreen.getInstance().findFriendByName(tag)) == null)
            return "";

         return friend.getString((byte) 4);
      }
      return me.getString((byte) 2);
   }
}
