/*
 * Holds one email attachment as a property record with two strings, the file id and file name, and
 * one int, the size, and reads or writes it as bytes in that order.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailAttachment extends PropertyHolder {
    public final byte getStringFieldCount() {
        return 2;
    }

    public final byte getIntFieldCount() {
        return 1;
    }

    public EmailAttachment() {
    }

    public EmailAttachment(String fileId, String fileName, int size) {
        putString((byte) 0, fileId);
        putString((byte) 1, fileName);
        putInt((byte) 0, size);
    }

    public EmailAttachment(InputStream in) {
        readBytes(in);
    }

    /**
     * Reads in the same order writeBytes writes: id as a byte array, name as a short block, size
     * as an int. On an exception it is logged and the fields not yet read stay unset.
     */
    private void readBytes(InputStream stream) {
        try {
            putString((byte) 0, StringUtil.decode(IoUtil.readByteArray(stream)));
            putString((byte) 1, StringUtil.decode(IoUtil.readShortBlock(stream)));
            putInt((byte) 0, IoUtil.readInt(stream));
        } catch (Exception ex) {
            MORANGE.instance.log.logLine(new StringBuffer().append("EmailAttachment.fromBytes: ").append(ex).toString());
        }
    }

    public final void writeBytes(OutputStream stream) {
        try {
            IoUtil.writeByteArray(stream, StringUtil.encode(getString((byte) 0)));
            IoUtil.writeShortBlock(stream, StringUtil.encode(getString((byte) 1)));
            IoUtil.writeInt(stream, getInt((byte) 0));
        } catch (Exception ex) {
            MORANGE.instance.log.logLine(new StringBuffer().append("EmailAttachment.toBytes: ").append(ex).toString());
        }
    }
}
