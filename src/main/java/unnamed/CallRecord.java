/*
 * Holds one call-log entry made of a name, an optional note and a timestamp, shown in
 * CallRecordList as a two-line item with a call icon and the formatted time as its suffix. The
 * entry is persisted in the header bytes as a UTF name, then a long timestamp, then a UTF note,
 * and the data part is always empty. Header and data record ids are kept separately, and the data
 * id falls back to the header id when it is unset.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class CallRecord extends BaseItem implements ItemData {
    public int recordId;
    private int dataRecordId;
    public String name;
    private String note;
    private long timestamp;

    public CallRecord(int id) {
        super(CallRecordList.getInstance());
        recordId = -1;
        dataRecordId = -1;
        recordId = id;
    }

    public CallRecord(String name, String note, long timestamp) {
        super(CallRecordList.getInstance());
        recordId = -1;
        dataRecordId = -1;
        this.name = name;
        this.timestamp = timestamp;
        this.note = note;
    }

    public final void setHeaderRecordId(int value) {
        recordId = value;
    }

    public final int getHeaderRecordId() {
        return recordId;
    }

    public final void setDataRecordId(int value) {
        dataRecordId = value;
    }

    public final int getDataRecordId() {
        // A value of -1 means there is no separate data record, so the header record id is used.
        return dataRecordId == -1 ? recordId : dataRecordId;
    }

    public final void setHeaderBytes(byte[] data) {
        if (data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Each field is read only if bytes remain, so a shorter header, such as one holding
            // only a name, still loads, and any missing fields keep their previous values.
            if (in.available() > 0) {
                name = in.readUTF();
            }
            if (in.available() > 0) {
                timestamp = in.readLong();
            }
            if (in.available() > 0) {
                note = in.readUTF();
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("CallRecord.setHeaderBytes: " + e);
        }
    }

    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // writeUTF throws on a null name or note; the exception is logged and the bytes
            // written so far are returned.
            out.writeUTF(name);
            out.writeLong(timestamp);
            out.writeUTF(note);
            out.flush();
            out.close();
        } catch (Exception e) {
            MORANGE.instance.log.logLine("CallRecord.getHeaderBytes: " + e);
        }
        return buffer.toByteArray();
    }

    public final void setDataBytes(byte[] e) {
    }

    public final byte[] getDataBytes() {
        return ItemData.EMPTY_BYTES;
    }

    public final int getRank() {
        // Rank is the timestamp in whole seconds, so 90,500 ms gives 90. Dividing before the cast
        // lets millisecond times up to about 2.1e12 fit in an int.
        return (int)(timestamp / 1000);
    }

    public final Image getIcon() {
        return Images.callIcon;
    }

    public final String getTextAt(int index) {
        return index == 0 ? name : (index == 1 ? StringUtil.nullToEmpty(note) : (""));
    }

    public final String getSuffixLabel() {
        return DateUtil.formatFull(timestamp);
    }

    public final byte getMaxLines() {
        return 2;
    }

    public final boolean isSameAs(BaseItem found) {
        if (!(found instanceof CallRecord)) {
            return false;
        }
        CallRecord call = (CallRecord)found;
        // Two records match when both are call records whose names are equal under
        // StringUtil.equals with its flag set; note and time are ignored.
        return StringUtil.equals(call.name, name, true);
    }
}
