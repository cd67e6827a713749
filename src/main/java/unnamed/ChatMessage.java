/*
 * Encodes and decodes chat service messages whose first byte is a type code that decides which
 * fields follow. The stream constructor reads that byte and fills values with contacts, strings,
 * bytes or raw blocks in the layout for that code. The other constructor keeps a caller's list,
 * and writeTo writes the type byte and then the elements of that list in the layout for that code.
 * The read and write layouts are keyed separately, so the same code can mean different fields in
 * each direction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Message carrying chat contacts and accounts
 */

public final class ChatMessage implements ServiceMessage {

    public byte type = 0;
    /**
     * Filled only by the stream constructor; a message built for sending leaves it null.
     */
    public Vector values;
    /**
     * Positional fields for writeTo, which casts each element to the class its type code expects,
     * so a wrong class or a short list fails while writing.
     */
    private Vector outgoingValues;

    /**
     * Constructor
     * @param type MessageType
     * @param values Fields to send
     */
    public ChatMessage(byte type, Vector values) {
        this.type = type;
        this.outgoingValues = values;
    }

    /**
     * Read a message
     * @param is Input stream
     */
    public ChatMessage(InputStream is) throws IOException {
        // Read message fields
        readFields(is);
    }

    /**
     * Load the message fields
     * @param is Input stream
     */
    private void readFields(InputStream is) throws IOException {
        // Read message
        type = (byte)is.read();
        // A new list on every read; a type code with no case below, including -1 at end of stream
        // cast to a byte, leaves it empty.
        values = new Vector();
        switch (type) {
        case 1: 
            values.addElement(new ChatContact(is));
            values.addElement(new ChatContact(is));
            values.addElement(StringUtil.decode(IoUtil.readBlock(is)));
            break;

        case 2: 
        case 3: 
        case 6: 
        case 7: 
            // Contacts are read until available() reports zero, so the list can be empty and
            // depends on the stream reporting all bytes that remain.
            while (is.available() > 0) {
                values.addElement(new ChatContact(is));
            }
            break;

        case 4 : 
        case 9 : 
            values.addElement(new ChatContact(is));
            values.addElement(new Byte((byte)is.read()));
            break;

        case 5: 
        case 8: 
            break;

        case 10 : 
            values.addElement(new ChatAccount(new ChatContact(is)));
            byte errCode = (byte)is.read();
            values.addElement(new Byte(errCode));
            break;

        case 12: 
        case 13: 
            // Whatever follows the type byte is discarded, so values stays empty.
            is.skip(is.available());
            break;

        case 14: 
            values.addElement(new ChatContact(is));
            values.addElement(IoUtil.readBlock(is));
            break;
        }
    }

    /**
     * Write the message fields
     * @param os Output stream
     */
    public void writeTo(OutputStream os) throws IOException {
        os.write(type);
        switch (type) {
        case 1: 
            ChatContact contact;
            // Type 1 expects two ChatContact elements and then a String, matching the read layout
            // for type 1.
            contact = (ChatContact) outgoingValues.elementAt(0);
            contact.writeTo(os, null);
            contact = (ChatContact) outgoingValues.elementAt(1);
            contact.writeTo(os, null);
            IoUtil.writeBlock(os, StringUtil.encode((String)outgoingValues.elementAt(2)));
            break;

        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 11: 
            ChatAccount account;
            // Only the account header is sent; the rest of the ChatAccount is not written.
            account = (ChatAccount) outgoingValues.elementAt(0);
            account.header.writeTo(os, null);
            break;

        case 6: 
            break;

        case 9: 
            account = (ChatAccount) outgoingValues.elementAt(0);
            // Type 9 passes a one-byte array {1} as the extra argument instead of null.
            account.header.writeTo(os, new byte[]{1});
            break;

        case 12: 
        case 13: 
            account = (ChatAccount) outgoingValues.elementAt(0);
            account.header.writeTo(os, null);
            // The string uses writeByteArray here, whereas type 1 uses writeBlock.
            IoUtil.writeByteArray(os, StringUtil.encode((String)outgoingValues.elementAt(1)));
            break;

        case 14: 
            ((ChatAccount) outgoingValues.elementAt(0)).header.writeTo(os, null);
            os.write(((Byte) outgoingValues.elementAt(1)).byteValue());
            break;

        case 15: 
            ((ChatAccount) outgoingValues.elementAt(0)).header.writeTo(os, null);
            IoUtil.writeByteArray(os, StringUtil.encode((String)outgoingValues.elementAt(1)));
            break;
        }
    }
}
