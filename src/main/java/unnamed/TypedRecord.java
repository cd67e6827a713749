/*
 * A ServiceMessage for contact and friend operations, selected by a type byte. writeTo sends the
 * type, a zero byte, then a type-specific payload taken from values and from app state. read takes
 * the type byte, gunzips the rest, and decodes it by type into items, mostly Friend objects. Type
 * 2 links the two directions through the per-user config key CNTCVER_ plus the user name: read
 * stores the version number received, and writeTo sends the stored one.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class TypedRecord implements ServiceMessage {
   public byte type = 0;
   private Vector values;
   public Vector items;

   public TypedRecord(byte type, Vector values) {
      this.type = type;
      this.values = values;
   }

   public TypedRecord(InputStream stream) throws IOException {
      this.read(stream);
   }

   private void read(InputStream stream) throws IOException {
      this.type = (byte)stream.read();
      // Every incoming type is gunzipped after its type byte, even types whose case reads nothing.
      InputStream gzipStream = IoUtil.gunzipStream(stream);
      this.items = new Vector();
      switch(this.type) {
      case 1:
         this.items.addElement(new Integer(IoUtil.readInt(gzipStream)));
         // The second int is read only to advance the stream; items ends up holding an int, a byte
         // and a short block.
         IoUtil.readInt(gzipStream);
         this.items.addElement(new Byte((byte)gzipStream.read()));
         this.items.addElement(IoUtil.readShortBlock(gzipStream));
         break;
      case 2:
         // The version is saved before the friend list is read, so it persists even if reading a
         // Friend later throws.
         ConfigStore.saveConfig("CNTCVER_" + MORANGE.instance.userName, String.valueOf(IoUtil.readInt(gzipStream)));

         for(int count = IoUtil.readShort(gzipStream), index = 0; index < count; ++index) {
            this.items.addElement(new Friend(gzipStream));
         }
         break;
      case 6:
      case 7:
      case 9:
         // Types 6, 7 and 9 each carry exactly one Friend.
         this.items.addElement(new Friend(gzipStream));
         break;
      case 8:
         this.items.addElement(new Integer(IoUtil.readInt(gzipStream)));
         break;
      case 12:
         this.items.addElement(new Integer(IoUtil.readInt(gzipStream)));
         this.items.addElement(new Integer(IoUtil.readInt(gzipStream)));
         // After two ints comes a short count of Friend entries, each built against the search
         // results page.
         int count = IoUtil.readShort(gzipStream);

         for(int index = 0; index < count; ++index) {
            this.items.addElement(new Friend(gzipStream, SearchResultsPage.getInstance()));
         }
         break;
      case 28:
         IoUtil.readInt(gzipStream);
         this.items.addElement(IoUtil.readBlock(gzipStream));
         break;
      case 29:
         this.items.addElement(new Byte((byte)gzipStream.read()));
         break;
      default:
         break;
      }

   }

   public final void writeTo(OutputStream stream) throws IOException {
      stream.write(this.type);
      // A zero byte always follows the type byte, whatever the payload.
      stream.write(0);
      switch(this.type) {
      case 1:
         // The own profile's int field 0 goes first; values must hold an Integer, a Byte and a
         // byte array, in that order.
         IoUtil.writeInt(stream, FriendsScreen.getInstance().ownProfile.getInt((byte)0));
         IoUtil.writeInt(stream, ((Integer)this.values.elementAt(0)).intValue());
         stream.write(((Byte)this.values.elementAt(1)).byteValue());
         IoUtil.writeShortBlock(stream, (byte[])this.values.elementAt(2));
         break;
      case 2:
         // Sends the last saved version, or 0 if none has been stored yet for this user.
         IoUtil.writeInt(stream, Integer.parseInt(ConfigStore.loadConfigOrDefault("CNTCVER_" + MORANGE.instance.userName, "0")));
         break;
      case 3:
      case 5:
      case 8:
         IoUtil.writeInt(stream, ((Integer)this.values.elementAt(0)).intValue());
         break;
      case 4:
         IoUtil.writeByteArray(stream, StringUtil.encode((String)this.values.elementAt(0)));
         break;
      // Label order does not affect matching in a switch; a type without a case writes only the
      // two header bytes.
      default:
         break;
      // Types 11 and 12 delegate encoding to the Friend or the search criteria held in values at
      // index 0.
      case 11:
         ((Friend)this.values.elementAt(0)).write(stream, new byte[]{4, 6, 8, 5, 9, 10, 11, 14, 21, 22, 23});
         break;
      case 12:
         ((FriendSearchCriteria)this.values.elementAt(0)).write(stream);
         break;
      case 28:
         IoUtil.writeInt(stream, ((Integer)this.values.elementAt(0)).intValue());
         // values must hold an Integer and two Shorts; any other type throws ClassCastException.
         IoUtil.writeShort(stream, ((Short)this.values.elementAt(1)).shortValue());
         IoUtil.writeShort(stream, ((Short)this.values.elementAt(2)).shortValue());
         break;
      case 29:
         IoUtil.writeBlock(stream, (byte[])this.values.elementAt(0));
         break;
      case 34:
         // Each value must be a Contact; its string fields 2, 1 and 3 are written in that order,
         // with no count before the list.
         for(int index = 0; index < this.values.size(); ++index) {
            BaseItem contact = (Contact)this.values.elementAt(index);
            IoUtil.writeByteArray(stream, StringUtil.encode(contact.getString((byte)2)));
            IoUtil.writeByteArray(stream, StringUtil.encode(contact.getString((byte)1)));
            IoUtil.writeByteArray(stream, StringUtil.encode(contact.getString((byte)3)));
         }
      }

   }
}
