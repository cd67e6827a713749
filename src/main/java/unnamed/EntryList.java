/*
 * Message made of a type byte followed by serialized Contacts. Type 1 writes each contact
 * restricted to the listed fields, and type 2 writes full contacts. Other types carry only the
 * type byte. Reading fills readEntries, not the entries used for writing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class EntryList implements ServiceMessage {

   public byte type = 0;

   private Vector entries;

   public Vector readEntries;

   public EntryList(byte type, Vector entries) {
      this.type = type;
      this.entries = entries;
   }

   public EntryList(InputStream in) throws IOException {
      readFrom(in);
   }

   private void readFrom(InputStream in) throws IOException {
      type = (byte) in.read();

      readEntries = new Vector();

      if (type == 1 || type == 2) {
         // Contacts are read until the stream reports no bytes available, so the stream must end
         // exactly at the message boundary.
         while (in.available() > 0) {
            readEntries.addElement(new Contact(in));
         }
      }
   }

   public final void writeTo(OutputStream out) throws IOException {
      out.write(type);

      if (type == 1) {
         // write only these fields
         byte[] mask = {2, 5, 4, 3, 6};

         for (int i = 0; i < entries.size(); i++) {
            ((Contact) entries.elementAt(i)).writeTo(out, mask);
         }
      } else if (type == 2) {
         for (int i = 0; i < entries.size(); i++) {
            ((Contact) entries.elementAt(i)).writeTo(out, null);
         }
      }
   }
}
