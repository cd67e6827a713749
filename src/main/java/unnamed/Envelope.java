/*
 * Carries one message frame over the connector. Outgoing frames hold a Writable body, and received
 * frames hold the body as a decompressed InputStream. Handler types 9, 10 and 11 map to wire types
 * 1, 2 and 3, and every other handler type maps to 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object of this class can hold data being transferred over connector.
 */
public final class Envelope implements ServiceMessage {

    public byte type;
    public int id;
    public Object payload;

    public Envelope(int id, int handlerType, Writable body) {
        this.id = id;
        type = 0;
        switch (handlerType) {
            case 9: {
                type = 1;
                break;
            }
            case 10: {
                type = 2;
                break;
            }
            case 11: {
                type = 3;
                break;
            }
        }
        this.payload = body;
    }

    /**
     * Only received envelopes have an InputStream payload, so getStream is valid only on objects
     * built by this constructor.
     */
    public Envelope(InputStream in) throws IOException {
        readFields(in);
    }

    public final InputStream getStream() {
        return (InputStream) payload;
    }

    public final int getHandlerType() {
        switch (type) {
            case 1:
                return 9;
            case 2:
                return 10;
            case 3:
                return 11;
        }
        return 0;
    }

    /**
     * Reads the wire type byte, an int id, and then the rest of the stream through gunzip. No
     * separate byte is read between the id and the body.
     */
    private void readFields(InputStream in) throws IOException {
        type = (byte) in.read();
        id = IoUtil.readInt(in);
        payload = IoUtil.gunzipStream(in);
    }

    /**
     * Writes the type, id, a zero byte and the body. The payload must be Writable, so envelopes
     * read from a stream cannot be written back out.
     */
    public final void writeTo(OutputStream out) throws IOException {
        out.write(type);
        IoUtil.writeInt(out, id);
        out.write(0); // always zero
        ((Writable) payload).writeTo(out);
    }

}
