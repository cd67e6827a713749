/*
 * A service message identified by an action byte. It is built either from an action and a value
 * vector for sending, or from a stream, which fills args in a layout chosen by the action.
 * readFrom parses bodies for actions 4, 5 and 7, each a sequence of length-prefixed UTF-8 strings,
 * and action 4 adds one byte. writeTo writes the action byte and adds a body only for action 7:
 * the first value as a string, then the second as a raw block.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class SysInfoMessage implements ServiceMessage {
    public byte action;
    private Vector values;
    public Vector args;

    public SysInfoMessage(byte action, Vector values) {
        this.action = action;
        this.values = values;
    }

    public SysInfoMessage(InputStream in) throws IOException {
        readFrom(in);
    }

    private void readFrom(InputStream in) throws IOException {
        // At end of stream read() returns -1, which becomes action -1 and leaves args empty.
        action = (byte)in.read();
        args = new Vector();
        switch (action) {
            case 4: {
                args.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                args.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                args.addElement(new Byte((byte)in.read()));
                break;
            }
            case 5: {
                args.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                args.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                break;
            }
            case 7: {
                args.addElement(StringUtil.decode(IoUtil.readByteArray(in)));
                break;
            }
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        out.write(action);
        switch (action) {
            case 7: {
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(0)));
                IoUtil.writeBlock(out, (byte[])values.elementAt(1));
                break;
            }
        }
    }
}
