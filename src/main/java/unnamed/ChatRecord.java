/*
 * Holds one stored chat entry, a header text, a time stamp and message lines, and turns it into
 * two byte arrays for storage and back. Header bytes are a UTF string followed by a long, and data
 * bytes are an int count followed by that many UTF strings. Each set method parses only its own
 * format and each get method writes it. The same object also serves as a list item that shows the
 * header and the formatted time stamp.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Chat record with a header line, a time stamp and message lines.
 */

public final class ChatRecord extends BaseItem
implements ItemData {

    /**
     * Stays -1 until a record id is given.
     */
    public int recordId = -1;
    private int dataRecordId = -1;
    public String header;
    public long timestamp;
    public Vector messageLines = new Vector();
    public void clearLines() { messageLines.removeAllElements(); }
    private void addLine(String newLine) {
        messageLines.addElement(newLine);
    }

    /**
     * Constructor
     * @param recordId header record id
     */
    public ChatRecord(int recordId) {
        super(ChatRecordsScreen.getInstance());
        this.recordId = recordId;
    }

// Getters and Setters

    public void setHeaderRecordId(int recordId) { this.recordId = recordId; }
    public int getHeaderRecordId() { return recordId; }

    public void setDataRecordId(int status) { this.dataRecordId = status; }
    public int getDataRecordId() {
        // Falls back to the header id while no data id is set, e.g. recordId 7 with dataRecordId
        // -1 returns 7.
        return dataRecordId == -1 ? this.recordId : dataRecordId;
    }

// Stored Data

    public void setHeaderBytes(byte[] buffer) {
        // A null buffer leaves header and timestamp unchanged.
        if (buffer == null) return;
        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(buffer));
        // Each field is read only if bytes remain, so a buffer holding only the header keeps the
        // previous timestamp; a read error is logged and the fields read before it stay.
        try {
            // Restore header
            if (dis.available() > 0) this.header = dis.readUTF();
            // Restore time stamp
            if (dis.available() > 0) this.timestamp = dis.readLong();
        } catch (Exception e) {
            MORANGE.instance.log.logLine("ChatRecord.setHeaderBytes: "+e);
        }
    }
    public byte[] getHeaderBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Any exception here is logged and the bytes written before it are returned.
            dos.writeUTF(this.header);
            // Store time stamp
            dos.writeLong(this.timestamp);
            dos.flush();
            dos.close();
        } catch (Exception e) {
            MORANGE.instance.log.logLine("ChatRecord.getHeaderBytes: "+e);
        }
        return baos.toByteArray();
    }

    public void setDataBytes(byte[] buffer) {
        if (buffer == null) return;
        // Lines are cleared first, so a failed parse leaves only the lines read before the error.
        this.clearLines();
        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(buffer));
        try {
            if (dis.available() > 0) {
                // A count of zero or less adds no lines.
                int lineCount = dis.readInt();
                // Restore messages
                for (; lineCount > 0; --lineCount) {
                    this.addLine(dis.readUTF());
                }
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("ChatRecord.setDataBytes: "+e);
        }
    }
    public byte[] getDataBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Store lines
        try {
            // Store number of lines
            int lineCount = this.messageLines.size();
            // The count goes first so setDataBytes knows how many strings follow.
            dos.writeInt(lineCount);
            // Store messages
            for (int i = 0; i < lineCount; ++i) {
                dos.writeUTF((String) this.messageLines.elementAt(i));
            }
            dos.flush();
            dos.close();
        } catch (Exception e) {
            MORANGE.instance.log.logLine("ChatRecord.getDataBytes: "+e);
        }
        return baos.toByteArray();
    }

    // Overriden methods

    public int getRank() { return 0; }
    public Image getIcon() { return Images.defaultIcon; }
    public String getTextAt(int index) {
        // Only index 0 has text, matching getMaxLines of 1; other indexes give an empty string.
        if (index == 0) {
            return this.header;
        }
        return "";
    }
    public String getSuffixLabel() {
        return DateUtil.formatDate(timestamp);
    }
    public byte getMaxLines() { return 1; }
    public boolean isSameAs(BaseItem other) {
        if (!(other instanceof ChatRecord)) return false;
        ChatRecord o = (ChatRecord) other;
        // Two records match on header alone; timestamp and lines are not compared.
        return StringUtil.equals(o.header, this.header, true);
    }
}
