/*
 * Models a small typed record that goes one way when written and another way when read. For
 * writing, the numbers vector holds two phone numbers, which are sent after the type byte. For
 * reading, the type byte is parsed and then a type-dependent list is collected into values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class NumberPairRecord implements ServiceMessage {

    public byte type;

    private Vector numbers;

    public Vector values;

    // - instance -----------------------------------------------------------------------------------------------------

    { type = 0; }

    public NumberPairRecord(byte recordType, Vector numbers) {

        type = recordType;
        this.numbers = numbers;
    }

    public NumberPairRecord(InputStream reader) throws IOException {
        readFrom(reader);
    }

    private void readFrom(InputStream reader) throws IOException {

        // At end of stream, read() returns -1, which becomes type -1, matches no case and leaves
        // values empty.
        type = (byte)reader.read();

        values = new Vector();

        // Type 1 yields a Byte, an Integer and a decoded String in that order, type 2 yields a
        // single Integer, and any other type adds nothing.
        switch(type) {

            case 1:
                values.addElement(new Byte((byte)reader.read()));
                values.addElement(new Integer(IoUtil.readInt(reader)));
                values.addElement(StringUtil.decode(IoUtil.readByteArray(reader)));
                break;

            case 2:
                values.addElement(new Integer(IoUtil.readInt(reader)));
                break;
        }
    }

    public final void writeTo(OutputStream writer) throws IOException {
        writer.write(type);

        // Types 1 and 2 share this path, writing element 0 and then element 1 of numbers; any
        // other type writes only the type byte.
        switch(type) {

            case 1:
            case 2:

                String ownNumber = (String)numbers.elementAt(0);

                // Adds a plus sign if it is missing, so "4412" is sent as "+4412" while "+4412" is
                // sent unchanged.
                if(!ownNumber.startsWith("+")) {
                    ownNumber = "+" + ownNumber;
                }

                IoUtil.writeByteArray(writer, StringUtil.encode(ownNumber));

                String destination = (String)numbers.elementAt(1);

                if(!destination.startsWith("+")) {
                    destination = "+" + destination;
                }

                IoUtil.writeByteArray(writer, StringUtil.encode(destination));
                break;
        }
    }

}
