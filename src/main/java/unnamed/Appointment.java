/*
 * Holds one calendar appointment as four string fields and two long fields, start and end in
 * milliseconds, kept by BaseItem, and moves it between three encodings. The stream form read by
 * the stream constructor and written by writeTo is string field 0, then a count byte, then that
 * many tagged records. The header and data byte pairs split the same fields across two stored
 * records: the header also carries the data record id, and the data record holds only string field
 * 3, which loadData fetches and unloadData drops. A cached one-line summary built from the time
 * range and string field 1 feeds the list display, and refreshView rebuilds it after a copy.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Calendar appointment, serialized as a header block and a data block.
 */
public final class Appointment extends BaseItem implements ItemData  {
    /**
     * Also stands in for the data record id while dataRecordId is -1, and loadData only fetches
     * data when this is positive.
     */
    public int recordId=-1; // <= 0 if unset
    /**
     * Saved by getHeaderBytes and restored by setHeaderBytes, so a header record carries the link
     * to its data record.
     */
    private int dataRecordId=-1; // -1 if unset, getDataRecordId() then returns recordId
    /**
     * Cached display line; it stays null until buildSummary runs, which getTextAt triggers lazily
     * and refreshView forces.
     */
    private String summary=null;

    public final byte getStringFieldCount() { return 4; }
    public final byte getLongFieldCount() { return 2; }
    
    public Appointment(int recordId) {
        super(CalendarScreen.getInstance());
        this.recordId=recordId;
    }

    /**
     * Errors are logged inside readFields rather than thrown, so a truncated stream yields a
     * partly filled appointment.
     */
    public Appointment(InputStream in) {
        super(CalendarScreen.getInstance());
        readFields(in);
        properties.retain();
    }
    
    /**
     * The summary is rebuilt here because it is cached and would otherwise still show the previous
     * field values.
     */
    public final void copyFrom(BaseItem account) {
        super.copyFrom(account);
        refreshView();
    }

    /**
     * Each record is one type byte followed by a short block. An unknown type still consumes its
     * block, so the records after it stay aligned. Example: type 2 with an int payload of 3600
     * sets the start to 3600000 ms.
     */
    private void readRecord(InputStream in) throws Exception {
        byte type=(byte)in.read(),
                data[]=IoUtil.readShortBlock(in);
        switch (type) {
        default:
            return;

        case 1:
            setString((byte)1,StringUtil.decode(data));
            return;

        // times are stored in seconds
        case 2:
            // Multiplying by 1000L makes the product a long, so it cannot overflow int.
            setLong((byte)0,1000L*IoUtil.bytesToInt(data));
            return;
           
        case 3:
            setLong((byte)1,1000L*IoUtil.bytesToInt(data));
            return;
           
        case 4:
            setString((byte)2,StringUtil.decode(data));
            return;
            
        case 5:
            setString((byte)3,StringUtil.decode(data));
            return;
        }
    }
    
    /**
     * Types 1 to 5 mirror the cases in readRecord, so a record written here reads back into the
     * same field.
     */
    private void writeField(OutputStream out,byte type) throws Exception {
        out.write(type);
        byte data[];
        switch (type) {
        case 1:
            data=StringUtil.encode(getString((byte)1));
            break;

        case 2:
            // Integer division drops the sub-second part; for example, 90500 ms is stored as 90
            // and reads back as 90000.
            data=IoUtil.intToBytes((int)(getLong((byte)0)/1000L));
            break;

        case 3:
            data=IoUtil.intToBytes((int)(getLong((byte)1)/1000L));
            break;
            
        case 4:
            data=StringUtil.encode(getString((byte)2));
            break;

        case 5:
            data=StringUtil.encode(getString((byte)3));
            break;

        default:
            return;
        }
        
        IoUtil.writeShortBlock(out,data);
    }
    
    private void readFields(InputStream in) {
        try {
            setString((byte)0, StringUtil.decode(IoUtil.readByteArray(in)));
            // At end of stream read() returns -1, which becomes a count of -1, so the loop reads
            // no records.
            byte count=(byte)in.read();
            for (byte i=0; i<count; i++) readRecord(in);
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.fromBytes: "+e); }
    }
    
    /**
     * The fields array gives the record types and their order. Null writes only string field 0 and
     * a zero count, which is what AppointmentBundle type 2 sends.
     */
    public final void writeTo(OutputStream out,byte fields[]) {
        try {
            IoUtil.writeByteArray(out, StringUtil.encode(getString((byte)0)));
            
            if (fields==null) { out.write(0); return; }
        
            lock();
            // The count goes out through write(int), which keeps only its low 8 bits, matching the
            // single count byte that readFields reads.
            out.write(fields.length);
            for (int i=0; i<fields.length; i++) writeField(out,fields[i]);
            unlock();
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.toBytes: "+e); }
    }

    public final boolean isUnset() {
        return recordId<=0;
    }
    
    /**
     * Example: with date and withEndTime set, an appointment spanning two days gives "date
     * time-date time", while a same-day one gives "date time-time". Without date, only the times
     * appear.
     */
    public final String formatTimeRange(boolean date,boolean weekday,boolean withEndTime,boolean withYear) {
        long now=System.currentTimeMillis();
        now=System.currentTimeMillis();
        long from=getLong((byte)0), to=getLong((byte)1);
        StringBuffer buffer=new StringBuffer();
        if (date) {
            buffer.append(DateUtil.formatDate(from,withYear)).append(" ");
            if (weekday) buffer.append(DateUtil.formatWeekday(from)).append(" ");
        }
        buffer.append(DateUtil.formatTime(from));
        if (withEndTime) {
            buffer.append("-");
            if (date && !DateUtil.isSameDay(from,to)) {
                buffer.append(DateUtil.formatDate(to,withYear)).append(" ");
                if (weekday) buffer.append(DateUtil.formatWeekday(to)).append(" ");
            }
            buffer.append(DateUtil.formatTime(to));
        }
        return buffer.toString();
    }

    public final void refreshView() {
        buildSummary();
        AppointmentScreen.onAppointmentChanged(this);
    }

    public final void setHeaderRecordId(int id) {
        recordId=id;
    }

    public final int getHeaderRecordId() {
        return recordId;
    }

    public final void setDataRecordId(int id) {
        dataRecordId=id;
    }

    /**
     * Example: with dataRecordId -1 and recordId 7, this returns 7.
     */
    public final int getDataRecordId() {
        return dataRecordId==-1?recordId:dataRecordId;
    }
    
    /**
     * Reads the fields in the order getHeaderBytes writes them. The available() checks let a
     * shorter header load its leading fields and leave the later fields unchanged. Null input is
     * ignored.
     */
    public final void setHeaderBytes(byte data[]) {
        if (data==null) return;
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.available()>0) setString((byte)0,in.readUTF());
            if (in.available()>0) setString((byte)1,in.readUTF());
            if (in.available()>0) setLong((byte)0,in.readLong()); // from
            if (in.available()>0) setLong((byte)1,in.readLong()); // to
            if (in.available()>0) setString((byte)2,in.readUTF());
            if (in.available()>0) dataRecordId=in.readInt();
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.setHeaderBytes: "+e); }
    }

    /**
     * The write order must match setHeaderBytes. Any exception is logged, and the bytes written up
     * to that point are returned.
     */
    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream data=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(data);
        try {
            out.writeUTF(getString((byte)0));
            out.writeUTF(getString((byte)1));
            out.writeLong(getLong((byte)0)); // from
            out.writeLong(getLong((byte)1)); // to
            out.writeUTF(getString((byte)2));
            out.writeInt(dataRecordId);
            out.flush();
            out.close();
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.getHeaderBytes: "+e); }
        return data.toByteArray();
    }

    /**
     * The data record holds only string field 3, and empty input leaves it unchanged.
     */
    public final void setDataBytes(byte data[]) {
        if (data==null) return;
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (in.available()>0) setString((byte)3,in.readUTF());
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.setDataBytes: "+e); }
    }

    public final byte[] getDataBytes() {
        ByteArrayOutputStream data=new ByteArrayOutputStream();
        DataOutputStream out=new DataOutputStream(data);
        try {
            out.writeUTF(getString((byte)3));
            out.flush();
            out.close();
        } catch (Exception e) { MORANGE.instance.log.logLine("Appointment.getDataBytes: "+e); }
        return data.toByteArray();
    }

    /**
     * Only stored appointments, whose recordId is positive, have a data record to fetch, so the
     * calendar screen is asked only for those.
     */
    public final void loadData() {
        if (recordId>0) CalendarScreen.getInstance().loadRecordData(this);
    }
    
    public final void unloadData() {
        setString((byte)3, null);
    }

    /**
     * The date is included only when the calendar's search query id is -1. Any other id is used by
     * matches as a day, and on a single-day view the date would be redundant.
     */
    private void buildSummary() {
        boolean showDate=CalendarScreen.getInstance().getSearchQuery().id==-1L;
        summary=formatTimeRange(showDate,false,false,false)+" "+getString((byte)1);
    }
    
    /**
     * Sorts by start time in whole seconds.
     */
    public final int getRank()  { return (int)(getLong((byte)0)/1000L); }

    public final Image getIcon() { return Images.imageIcon; }

    public final String getTextAt(int index) {
        if (index==0) {
            if (summary==null) buildSummary();
            return summary;
        }
        return "";
    }
    
    public final byte getMaxLines() { return 1; }

	/**
	 * When both have a non-empty string field 0, only that key is compared. Otherwise the start,
	 * end and string field 1 must all agree.
	 */
	public final boolean isSameAs(BaseItem account) {
        if (!(account instanceof Appointment)) return false;
        Appointment appointment=(Appointment)account;
        if (!StringUtil.isEmpty(getString((byte)0)) && !StringUtil.isEmpty(appointment.getString((byte)0))) {
            return StringUtil.equals(appointment.getString((byte)0),getString((byte)0));
        } else {
            return appointment.getLong((byte)0)==getLong((byte)0) && appointment.getLong((byte)1)==getLong((byte)1) && StringUtil.equals(appointment.getString((byte)1),getString((byte)1),true);
        }
    }

    /**
     * An empty query matches every appointment. Otherwise the start must fall on the day given by
     * query.id, and the superclass match must also pass.
     */
    public final boolean matches(SearchQuery query) {
        if (SearchQuery.isEmpty(query)) return true;
        return DateUtil.isSameDay(query.id,getLong((byte)0)) && super.matches(query);
    }
}
