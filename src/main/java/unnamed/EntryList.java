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
      int b = in.read();
      type = (byte) b;

      readEntries = new Vector();

      if (type == 1 || type == 2) {
         while (in.available() > 0) {
            Contact c = new Contact(in);
            readEntries.addElement(c);
         }
      }
   }

   public final void writeTo(OutputStream out) throws IOException {
      out.write(type);

      if (type == 1) {
         // write only these fields
         byte[] mask = {2, 5, 4, 3, 6};

         for (int i = 0; i < entries.size(); i++) {
            Contact c = (Contact) entries.elementAt(i);
            c.writeTo(out, mask);
         }
      } else if (type == 2) {
         for (int i = 0; i < entries.size(); i++) {
            Contact c = (Contact) entries.elementAt(i);
            c.writeTo(out, null);
         }
      }
   }
}
