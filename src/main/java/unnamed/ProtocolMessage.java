/*
 * Sends and receives messages made of a type byte and a body that depends on that type. Outgoing
 * messages take their fields from items in a fixed order for each type, and any type not handled
 * writes only the type byte. Incoming messages are parsed into values: types 1 and 2 give one
 * byte, 3 gives two strings and an email body from gzip data, 6 and 8 give accounts read until the
 * stream reports nothing available, 104 gives an int, and 101 gives a compressed email message.
 * Any other type leaves values empty.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtocolMessage
  implements ServiceMessage
{
  public byte type = 0;
  private Vector items;
  public Vector values;

  public ProtocolMessage(byte type, Vector items)
  {
    this.type = type;
    this.items = items;
  }

  public ProtocolMessage(InputStream in)
    throws IOException
  {
    readFrom(in);
  }

  private void readFrom(InputStream in) throws IOException
  {
    this.type = ((byte)in.read());
    this.values = new Vector();
    switch (this.type) {
    case 1:
    case 2:
      // The single reply byte is wrapped as a Byte in values[0].
      this.values.addElement(new Byte((byte)in.read()));
      break;
    case 3:
      // compressed payload
      InputStream gzin = IoUtil.gunzipStream(in);
      this.values.addElement(StringUtil.decode(IoUtil.readByteArray(gzin)));
      this.values.addElement(StringUtil.decode(IoUtil.readByteArray(gzin)));
      this.values.addElement(new EmailBody(gzin));
      break;
    case 6:
    case 8:
      // Relies on available() reporting 0 once the last account has been read.
      while (in.available() > 0) {
        this.values.addElement(new EmailAccount(in));
      }
      break;
    case 104:
      this.values.addElement(new Integer(IoUtil.readInt(in)));
      break;
    case 101:
      this.values.addElement(new EmailMessage(IoUtil.gunzipStream(in)));
    }
  }

  public final void writeTo(OutputStream out) throws IOException {
    out.write(this.type);
    // Layout of items: type 1 is a message; 2 is a string and a message; 3 is two strings and two
    // Integers; 4 is two strings; 12 is any number of EmailContacts; 6 and 7 are one account; 8 is
    // one string; 11 is two Integers.
    switch (this.type) {
    case 1:
      EmailMessage msg = (EmailMessage)this.items.elementAt(0);
      msg.writeMessageTo(out);
      break;
    case 2:
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(0)));
      msg = (EmailMessage)this.items.elementAt(1);
      msg.writeMessageTo(out);
      break;
    case 3:
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(0)));
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(1)));
      IoUtil.writeInt(out, ((Integer)this.items.elementAt(2)).intValue());
      IoUtil.writeInt(out, ((Integer)this.items.elementAt(3)).intValue());
      break;
    case 4:
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(0)));
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(1)));
      break;
    case 12:
      for (int i = 0; i < this.items.size(); i++) {
        ((EmailContact)this.items.elementAt(i)).writeTo(out);
      }
      break;
    case 6:
    case 7:
      ((EmailAccount)this.items.elementAt(0)).toBytes(out, this.type == 6 ? 
        EmailAccount.headerFields : 
        null);
      break;
    case 8:
      IoUtil.writeByteArray(out, StringUtil.encode((String)this.items.elementAt(0)));
      break;
    case 11:
      IoUtil.writeInt(out, ((Integer)this.items.elementAt(0)).intValue());
      IoUtil.writeInt(out, ((Integer)this.items.elementAt(1)).intValue());
    }
  }
}
