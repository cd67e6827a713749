package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ConnectionRequest implements FieldTypes {
    public byte type;
    private Vector values;
    public Vector args;

    public ConnectionRequest(byte type, Vector values) {
        this.type = type;
        this.values = values;
    }

    public ConnectionRequest(InputStream in) throws IOException {
        readFrom(in);
    }

    private void readFrom(InputStream in) throws IOException {
        type = (byte)in.read();
        args = new Vector();
        switch (type) {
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
        out.write(type);
        switch (type) {
            case 7: {
                IoUtil.writeByteArray(out, StringUtil.encode((String)values.elementAt(0)));
                IoUtil.writeBlock(out, (byte[])values.elementAt(1));
                break;
            }
        }
    }
}
