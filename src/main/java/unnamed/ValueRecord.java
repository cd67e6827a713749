/*
 * A typed message written as a leading type byte followed by a payload that depends on the type.
 * One constructor holds values for writeTo to send, and the stream constructor reads a payload
 * into fields. Reading decodes a string for type 1, one byte for 2 and 3, two strings for 4 and an
 * int for 50. Writing sends an int for type 1, a string for 2 and 3, and two strings plus a byte
 * for 4.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ValueRecord implements ServiceMessage {
    public byte type;
    /**
     * Outgoing payload for writeTo; element classes must match the casts writeTo uses for the
     * type.
     */
    private Vector values;
    /**
     * Decoded payload, filled only by the stream constructor.
     */
    public Vector fields;

    public ValueRecord(byte type, Vector values) {
        this.type = type;
        this.values = values;
    }

    public ValueRecord(InputStream in) throws IOException {
        readFrom(in);
    }

    private void readFrom(InputStream in) throws IOException {
        // At end of stream read returns -1, which casts to type -1 and leaves fields empty.
        type = (byte)in.read();
        fields = new Vector();
        switch (type) {
            case 1: {
                fields.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                break;
            }
            case 2:
            case 3: {
                fields.addElement(new Byte((byte)in.read()));
                break;
            }
            case 4: {
                fields.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                fields.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                break;
            }
            case 50: {
                fields.addElement(new Integer(IoUtil.readInt(in)));
                break;
            }
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        // Only the type byte is written for a type with no case.
        out.write(type);
        switch (type) {
            case 1: {
                IoUtil.writeInt(out, ((Integer)values.elementAt(0)).intValue());
                break;
            }
            case 2: {
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(0)));
                break;
            }
            case 3: {
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(0)));
                break;
            }
            case 4: {
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(0)));
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(1)));
                out.write(((Byte)values.elementAt(2)).byteValue());
                break;
            }
        }
    }
}
