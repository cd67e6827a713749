/*
 * Holds an email body as two int properties plus a text string, and reads or writes them in the
 * same order: two ints, then an encoded block. writeEmpty writes three zero ints instead, without
 * needing an instance. All three stream methods catch any exception and only log it.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailBody extends PropertyHolder {

    public String text;

    /**
     * Tells PropertyHolder to reserve two int slots, indexes 0 and 1, which readFrom fills and
     * writeTo emits.
     */
    public final byte getIntFieldCount() { return 2; }

    public EmailBody() {
    }

    public EmailBody(InputStream reader) {
        readFrom(reader);
    }

    private void readFrom(InputStream reader) {

        // If a read fails partway, the fields read before the failure stay set and the rest keep
        // their defaults.
        try {
            putInt((byte)0, IoUtil.readInt(reader));
            putInt((byte)1, IoUtil.readInt(reader));
            text = StringUtil.decode(IoUtil.readBlock(reader));
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("EmailBody.fromBytes: " + e);
        }
    }

    public static void writeEmpty(OutputStream writer) {

        try {
            IoUtil.writeInt(writer, 0);
            IoUtil.writeInt(writer, 0);
            IoUtil.writeInt(writer, 0);
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("EmailBody.emptyToBytes: " + e);
        }
    }

    public final void writeTo(OutputStream writer) {

        try {
            IoUtil.writeInt(writer, getInt((byte)0));
            IoUtil.writeInt(writer, getInt((byte)1));
            IoUtil.writeBlock(writer, StringUtil.encode(text));
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("EmailBody.toBytes: " + e);
        }
    }

}
