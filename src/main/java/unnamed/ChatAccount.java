/*
 * Models one chat login as a two-line list item. A static initializer reads the "IMs" property
 * (default "1,2") and builds per-protocol icon and name tables; protocolIndex maps each protocol
 * code to its slot in those tables. Each instance keeps a ChatContact header. The header's SERVICE
 * byte selects the protocol, and its byte 1 stores whether the account was last online. getIcon,
 * getTextAt, isSameAs and compareRank all read that header. The header is what gets serialized
 * through getHeaderBytes and setHeaderBytes, while the data bytes are always empty.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class ChatAccount extends BaseItem implements ItemData {

   public static Image[] onlineIcons = null;
   public static Image[] offlineIcons = null;

   public static String[] protocolNames = null;
   public static byte[] protocolIds = null;
   public static byte[] protocolIndex = null;

   /**
    * Indexed by status. Index 2 counts as online in setConnectionStatus, and index 3 is the only
    * one that getStatusText extends with a loginErrors entry.
    */
   public static final String[] statusNames
           = {Lang.translate("Offline"),
              Lang.translate("Login in progress"),
              Lang.translate("Online"),
              Lang.translate("Login failed"),
              Lang.translate("Disconnected by server.")};

   public static final String[] registrationMessages
           = {Lang.translate("Registration succeeded!"),
              Lang.translate("Wrong username and/or password"),
              Lang.translate("Registration failed.")
   };

   static {
      // Both tables are indexed by protocol code, where index 0 is the placeholder entry, so valid
      // codes run from 0 to 8.
      Object[] platformIcons
              = {Images.defaultIcon,
                 ChatIcons.msnIcon,
                 ChatIcons.googleIcon,
                 ChatIcons.yahooIcon,
                 ChatIcons.icqIcon,
                 ChatIcons.aimIcon,
                 ChatIcons.fallbackIcon,
                 ChatIcons.jabberIcon,
                 ChatIcons.qqIcon};

      String[] platformNames
              = {"Account type", "MSN", "Google Talk", "Yahoo Messenger",
                 "ICQ", "AOL Messenger", "iChat", "Jabber", "QQ"};

      // Sized to cover every known code, so each code listed in the property must be below 9 for
      // the store on the last line of the loop.
      protocolIndex = new byte[platformNames.length];

      // Example: the default "1,2" gives two slots. Slot 0 holds code 1 (MSN) and slot 1 holds
      // code 2 (Google Talk), so protocolIndex[1]=0 and protocolIndex[2]=1.
      String supportedProtocolStr = MORANGE.instance.getPropertyOr("IMs", "1,2");
      DelimitedTokenizer tokens = new DelimitedTokenizer(supportedProtocolStr, ",");
      int count = tokens.countTokens();
      onlineIcons = new Image[count];
      offlineIcons = new Image[count];
      protocolNames = new String[count];
      protocolIds = new byte[count];
      for (int i = 0; i < count; i++) {
         byte code = Byte.parseByte(tokens.nextToken());

         Object iconKey;
         // The icons and name are set only when the lookup yields non-null; otherwise that slot's
         // entries stay null.
         if ((iconKey = IoUtil.safeGet(platformIcons, code)) != null) {
            onlineIcons[i] = Images.get(iconKey);
            offlineIcons[i] = Images.getGray(iconKey);
         }
         String name;
         if ((name = IoUtil.getString(platformNames, code)) != null)
            protocolNames[i] = Lang.translate(name);

         protocolIds[i] = code;
         // Reverse mapping from code to slot. Codes that are not listed keep the array default of
         // 0, so getIcon shows them with slot 0's icons.
         protocolIndex[code] = (byte) i;
      }
   }

   public int recordId = -1;

   /**
    * A value of -1 means no separate data record, and getDataRecordId then falls back to recordId.
    */
   private int dataRecordId = -1;

   public ChatContact header;

   /**
    * Indexed by errorCode. Empty entries add no suffix in getStatusText, and that includes the
    * default errorCode 3.
    */
   public static final String[] loginErrors = {"",
      Lang.translate("no password"),
      Lang.translate("wrong password"),
      "",
      "",
      Lang.translate("server busy"),
      Lang.translate("need verification code")
   };

   public int status = 0;
   public int errorCode = 3;

   public boolean showOfflineContacts = false;

   public ChatAccount(int recordId) {
      super(ChatAccounts.getInstance());

      this.recordId = recordId;
   }

   public ChatAccount(ChatContact header) {
      super(ChatAccounts.getInstance());

      this.header = header;
   }

   /**
    * Keeps the header's byte 1 in step with the status: 1 only for status 2 (online), 0 otherwise.
    * getIcon picks the colored or gray icon from this byte.
    */
   public final void setConnectionStatus(int newStatus) {
      status = newStatus;
      if (header != null) {
         // update saved status
         header.setByte((byte) 1,
                 newStatus == 2 ? (byte) 1 : (byte) 0);
      }
   }

   /**
    * Example: status 3 with errorCode 2 yields "Login failed: wrong password", both parts
    * translated. Status 3 with errorCode 3 yields only "Login failed".
    */
   public final String getStatusText() {
      String text = IoUtil.getString(statusNames, status);
      String desc;
      if (status == 3 && !StringUtil.isEmpty(desc = IoUtil.getString(loginErrors, errorCode)))
         text += ": " + desc;

      return text;
   }

   public final void setHeaderRecordId(int id) {
      recordId = id;
   }

   public final int getHeaderRecordId() {
      return recordId;
   }

   public final void setDataRecordId(int id) {
      dataRecordId = id;
   }

   public final int getDataRecordId() {
      if (dataRecordId == -1)
         return recordId;
      return dataRecordId;
   }

   /**
    * A null input leaves the current header untouched. If reading fails, the error is logged and
    * the header keeps the new ChatContact in whatever state the read left it.
    */
   public final void setHeaderBytes(byte[] header) {
      if (header == null)
         return;

      ByteArrayInputStream bin = new ByteArrayInputStream(header);
      DataInputStream din = new DataInputStream(bin);
      try {
         this.header = new ChatContact();
         this.header.readFrom(bin);
      } catch (Exception e) {
         MORANGE.instance.log.logLine("ChatAccount.setHeaderBytes: " + e);
      }
   }

   /**
    * With no header this returns an empty array.
    */
   public final byte[] getHeaderBytes() {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      try {
         if (header != null)
            header.writeTo(bout, null);

         dout.flush();
         dout.close();
      } catch (Exception e) {
         MORANGE.instance.log.logLine("ChatAccount.getHeaderBytes: " + e);
      }
      return bout.toByteArray();
   }

   public final void setDataBytes(byte[] extra) {
   }

   public final byte[] getDataBytes() {
      return ItemData.EMPTY_BYTES;
   }

   public final int getRank() {
      return 0;
   }

   /**
    * Falls back to the generic offline icon when there is no header or when the service code is 9
    * or more, beyond the protocolIndex table.
    */
   public Image getIcon() {
      if (header == null)
         return Images.offlineIcon;

      byte protocolId;
      if ((protocolId = header.getByte(ChatContact.SERVICE)) >= protocolIndex.length)
         return Images.offlineIcon;

      if (header.getByte((byte) 1) != 0)
         return onlineIcons[protocolIndex[protocolId]];
      else
         return offlineIcons[protocolIndex[protocolId]];
   }

   /**
    * Index 0 is the display name and index 1 is the status text, matching the two lines reported
    * by getMaxLines.
    */
   public String getTextAt(int index) {
      if (index == 0)
         return header.getDisplayName();
      else if (index == 1)
         return getStatusText();
      return "";
   }

   final public byte getMaxLines() {
      return 2;
   }

   /**
    * Two accounts match when they share the protocol code and their header string 0 is equal under
    * StringUtil.equals with the true flag.
    */
   public final boolean isSameAs(BaseItem otherAccount) {
      if (!(otherAccount instanceof ChatAccount))
         return false;

      ChatAccount other;
      if ((other = (ChatAccount) otherAccount).header.getByte(ChatContact.SERVICE) == header.getByte(ChatContact.SERVICE)
              && StringUtil.equals(other.header.getString((byte) 0), header.getString((byte) 0), true))
         return true;

      return false;
   }

   /**
    * Returns -1 whenever the other item is a ShortcutAccount. Any other item is cast to
    * ChatAccount and ordered by display name using String.compareTo.
    */
   public int compareRank(BaseItem a) {
      if (a instanceof ShortcutAccount)
         return -1;
      ChatAccount other = (ChatAccount) a;

      return header.getDisplayName().compareTo(other.header.getDisplayName());
   }
}
