package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class EmailMessage extends BaseItem implements ItemData {

    public EmailContact from;
    private EmailContact sender;
    public Vector to;
    public Vector cc;
    public Vector bcc;
    public EmailBody body;
    public Vector attachments;
    public int recordId = -1;
    private int dataRecordId = -1;
    private String displayDate = null;

    public byte getStringFieldCount() {
        return 4;
    }

    public byte getByteFieldCount() {
        return 3;
    }

    public byte getLongFieldCount() {
        return 1;
    }

    public EmailMessage(int recordId) {
        super(EmailScreen.getInstance());
        this.recordId = recordId;
    }

    public EmailMessage(InputStream in) {
        super(EmailScreen.getInstance());
        readFrom(in);
        properties.retain();
    }

    /**
     * Fields must be read in exactly the order writeMessageTo writes them. Any exception is logged
     * and swallowed, leaving fields set up to that point.
     */
    private void readFrom(InputStream in) {
        try {
            setString((byte) 3, StringUtil.decode(IoUtil.readByteArray(in)));
            setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(in)));
            setString((byte) 1, StringUtil.decode(IoUtil.readShortBlock(in)));
            // Stored as whole seconds and kept here in milliseconds, e.g. 1234 becomes 1234000.
            setLong((byte) 0, IoUtil.readInt(in) * 1000L);
            setByte((byte) 1, (byte) in.read());
            setFrom(new EmailContact(in));
            sender = new EmailContact(in);
            to = null;
            // Counts are read as signed bytes, so end of stream (-1) or values above 127 skip the
            // loop and leave the list null, as does a count of 0.
            byte toCount = (byte) in.read();
            if (toCount > 0) {
                to = new Vector();
            }
            for (byte i = 0; i < toCount; i++) to.addElement(new EmailContact(in));
            cc = null;
            byte ccCount = (byte) in.read();
            if (ccCount > 0) {
                cc = new Vector();
            }
            for (byte i = 0; i < ccCount; i++) cc.addElement(new EmailContact(in));
            bcc = null;
            byte bccCount = (byte) in.read();
            if (bccCount > 0) {
                bcc = new Vector();
            }
            for (byte i = 0; i < bccCount; i++) bcc.addElement(new EmailContact(in));
            // Recomputed here because setFrom ran before the recipient lists were read.
            setString((byte) 2, getSummaryAddress());
            body = new EmailBody(in);
            attachments = null;
            byte attachmentCount = (byte) in.read();
            if (attachmentCount > 0) {
                attachments = new Vector();
            }
            for (byte i = 0; i < attachmentCount; i++) {
                attachments.addElement(new EmailAttachment(in));
            }
            // getBadge uses this count to decide whether to show the attachment icon.
            setByte((byte) 2, attachmentCount);
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.fromBytes: " + ex);
        }
    }

    /**
     * A null list is written as a zero count. readFrom reads the count back as a signed byte, so
     * only lists of up to 127 entries round-trip.
     */
    private static void writeAddresses(OutputStream stream, Vector addresses) throws Exception {
        if (addresses == null) {
            stream.write(0);
        } else {
            stream.write(addresses.size());
            for (int i = 0; i < addresses.size(); i++) {
                ((EmailContact) addresses.elementAt(i)).writeTo(stream);
            }
        }
    }

    /**
     * Null contacts and body are written as empty records so readFrom still finds every later
     * field in place.
     */
    public void writeMessageTo(OutputStream out) {
        lock();
        try {
            IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 3)));
            IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 0)));
            IoUtil.writeShortBlock(out, StringUtil.encode(getString((byte) 1)));
            // Integer division drops the milliseconds, e.g. 1234567 is written as 1234 and reads
            // back as 1234000.
            IoUtil.writeInt(out, (int) (getLong((byte) 0) / 1000L));
            out.write(getByte((byte) 1));
            if (from == null) {
                EmailContact.writeEmpty(out);
            } else {
                from.writeTo(out);
            }
            if (sender == null) {
                EmailContact.writeEmpty(out);
            } else {
                sender.writeTo(out);
            }
            writeAddresses(out, to);
            writeAddresses(out, cc);
            writeAddresses(out, bcc);
            if (body == null) {
                EmailBody.writeEmpty(out);
            } else {
                body.writeTo(out);
            }
            if (attachments == null) {
                out.write(0);
            } else {
                out.write(attachments.size());
                for (int i = 0; i < attachments.size(); i++) {
                    ((EmailAttachment) attachments.elementAt(i)).writeBytes(out);
                }
            }
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.toBytes: " + ex);
        } finally {
            // Released in finally so a failed write never leaves the item locked.
            unlock();
        }
    }

    public final int getHeaderRecordId() {
        return this.recordId;
    }

    public final void setHeaderRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setDataRecordId(int id) {
        dataRecordId = id;
    }

    public int getDataRecordId() {
        // -1 means no separate data record, so the header record id is used.
        if (dataRecordId == -1) return recordId;
        return dataRecordId;
    }

    /**
     * Reads fields in the order getHeaderBytes writes them. Each is guarded by available(), so a
     * shorter payload sets only its leading fields, e.g. 9 bytes set just the status and the
     * timestamp.
     */
    public void setHeaderBytes(byte[] payload) {
        if (payload == null) return;

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            if (dataInputStream.available() > 0) setByte((byte) 0, dataInputStream.readByte());
            if (dataInputStream.available() > 0) setLong((byte) 0, dataInputStream.readLong());

            if (dataInputStream.available() > 0) setString((byte) 2, dataInputStream.readUTF());
            if (dataInputStream.available() > 0) setString((byte) 1, dataInputStream.readUTF());
            if (dataInputStream.available() > 0) dataRecordId = dataInputStream.readInt();

            if (dataInputStream.available() > 0) setString((byte) 0, dataInputStream.readUTF());
            if (dataInputStream.available() > 0) setByte((byte) 2, dataInputStream.readByte());
            if (dataInputStream.available() > 0) setString((byte) 3, dataInputStream.readUTF());

        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.setHeaderBytes: " + ex);
        }
    }


    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(bytes);
        try {
            outputStream.writeByte(getByte((byte) 0));
            outputStream.writeLong(getLong((byte) 0));
            outputStream.writeUTF(getString((byte) 2));
            outputStream.writeUTF(getString((byte) 1));
            // Writes the raw field, which may be -1, not the fallback from getDataRecordId.
            outputStream.writeInt(dataRecordId);
            outputStream.writeUTF(getString((byte) 0));
            outputStream.writeByte(getByte((byte) 2));
            outputStream.writeUTF(getString((byte) 3));
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.getHeaderBytes: " + ex);
        }
        return bytes.toByteArray();
    }

    public void setDataBytes(byte[] data) {
        if (data == null) return;
        try {
            readFrom(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.setDataBytes: " + ex);
        }
    }

    public byte[] getDataBytes() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeMessageTo(stream);
            return IoUtil.toByteArray(stream);
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.getDataBytes: " + ex);
        }
        // Callers get an empty array, never null, when encoding fails.
        return new byte[0];
    }

    public void loadData() {
        // Record ids of 0 or less have nothing to load.
        if (this.recordId > 0) {
            EmailScreen.getInstance().loadRecordData(this);
        }
    }

    public void unloadData() {
        // from, sender and attachments stay loaded, and string 2 keeps the summary computed
        // earlier.
        body = null;
        to = null;
        cc = null;
        bcc = null;
    }

    public String getReplyAddress() {
        if (from == null && sender == null) return "";
        // sender takes precedence unless it is null or empty.
        if (sender == null || sender.isEmpty()) {
            return from == null ? "" : from.getString((byte) 0);
        }
        return sender.getString((byte) 0);
    }

    public String getFromAddress() {
        if (from == null) return "";
        return from.toDisplayString();
    }


    // the subject is the part of the text after the tab separator
    public String getReferenceId() {
        String messageId = getString((byte) 0);
        // Only the first tab counts: "a\tb\tc" gives "b\tc", and text without a tab gives "".
        int tab = messageId.indexOf('\t');
        if (tab < 0 || tab > messageId.length() - 1) return "";
        return messageId.substring(tab + 1);
    }


    public void setReferenceId(String value) {
        String messageId = getString((byte) 0);
        int tab = messageId.indexOf('\t');
        // Without a tab the value is appended after a new tab, e.g. "id" becomes "id\tnew";
        // otherwise everything after the first tab is replaced, e.g. "id\told" becomes "id\tnew".
        if (tab < 0 || tab >= messageId.length()) {
            setString((byte) 0, messageId + '\t' + value);
        } else {
            setString((byte) 0, messageId.substring(0, tab) + '\t' + value);
        }
    }

    private String toAddressList() {
        if (to == null) return "";
        Vector addresses = new Vector();
        for (int i = 0; i < to.size(); i++) {
            // Uses display strings for the list summary, while getToText and the others join
            // string 0 of each contact.
            addresses.addElement(((EmailContact) to.elementAt(i)).toDisplayString());
        }
        return StringUtil.join(addresses, ",");
    }

    public String getToText() {
        Vector addresses = new Vector();
        if (to == null) return "";
        for (int i = 0; i < to.size(); i++) {
            addresses.addElement(((EmailContact) to.elementAt(i)).getString((byte) 0));
        }
        return StringUtil.join(addresses, ",");
    }

    public String getCcText() {
        Vector addresses = new Vector();
        if (cc == null) return "";
        for (int i = 0; i < cc.size(); i++) {
            addresses.addElement(((EmailContact) cc.elementAt(i)).getString((byte) 0));
        }
        return StringUtil.join(addresses, ",");
    }

    public String getBccText() {
        Vector addresses = new Vector();
        if (bcc == null) return "";
        for (int i = 0; i < bcc.size(); i++) {
            addresses.addElement(((EmailContact) bcc.elementAt(i)).getString((byte) 0));
        }
        return StringUtil.join(addresses, ",");
    }

    public String getStatusText() {
        // Status codes 0 to 7; any other value gives an empty string.
        switch (getByte((byte) 0)) {
            case 0:
                return Lang.translate("Unread");
            case 1:
                return Lang.translate("Read");
            case 2:
                return Lang.translate("Replied");
            case 3:
                return Lang.translate("Delivered");
            case 4:
                return Lang.translate("Draft");
            case 5:
                return Lang.translate("Pending");
            case 6:
                return Lang.translate("Sending failed") + " (" + Lang.translate("Attachments not accessible") + ")";
            case 7:
                return Lang.translate("Sending failed");
        }
        return "";
    }

    private Image getStatusIcon() {
        switch (getByte((byte) 0)) {
            case 0:
                return Images.get(MailIcons.unreadIcon);
            case 1:
                return Images.get(MailIcons.readIcon);
            case 2:
                return Images.get(MailIcons.repliedIcon);
            case 3:
                return Images.get(MailIcons.deliveredIcon);
            case 4:
                return Images.get(MailIcons.draftIcon);
            case 6:
            case 7:
                return Images.get(MailIcons.failedIcon);
            // Status 5 shares the sent icon; unknown statuses get the default icon.
            case 5:
                return Images.get(MailIcons.sentIcon);
        }
        return Images.defaultIcon;
    }

    public boolean isReceivedState() {
        byte status = getByte((byte) 0);
        return status == 1 || status == 0 || status == 2;
    }

    public boolean isSendPending() {
        byte status = getByte((byte) 0);
        return status == 5 || status == 7 || status == 6;
    }

    private void setFrom(EmailContact contact) {
        from = contact;
        setString((byte) 2, getSummaryAddress());
    }

    public void setTo(Vector to) {
        this.to = to;
        setString((byte) 2, getSummaryAddress());
    }

    public void setCc(Vector cc) {
        this.cc = cc;
        setString((byte) 2, getSummaryAddress());
    }

    public void setBcc(Vector bcc) {
        this.bcc = bcc;
        setString((byte) 2, getSummaryAddress());
    }

    private String getSummaryAddress() {
        // Statuses 0 to 2 show the sender; all others show the recipient list.
        if (isReceivedState()) {
            return getFromAddress();
        } else {
            return toAddressList();
        }
    }

    public int getRank() {
        // Rank is the timestamp in whole seconds.
        return (int) (getLong((byte) 0) / 1000L);
    }

    public final Image getIcon() {
        return getStatusIcon();
    }

    public Image getBadge() {
        if (getByte((byte) 2) > 0) {
            return Images.get(MailIcons.attachmentIcon);
        }
        return super.getBadge();
    }

    private void updateDisplayDate() {
        long currentTime = System.currentTimeMillis();
        long messageDate = getLong((byte) 0);
        if (DateUtil.isSameDay(currentTime, messageDate)) {
            displayDate = DateUtil.formatTime(messageDate);
        } else {
            displayDate = DateUtil.formatDate(messageDate);
        }
    }

    public String getTextAt(int line) {
        if (line == 0) return (getString((byte) 2));
        if (line == 1) return (getString((byte) 1));
        return ("");
    }

    public String getSuffixLabel() {
        // Computed on the first request and reused afterwards, so later changes to the timestamp
        // do not update it.
        if (displayDate == null) {
            updateDisplayDate();
        }
        return displayDate;
    }

    public byte getMaxLines() {
        return 2;
    }

    public boolean isSameAs(BaseItem _other) {
        if (!(_other instanceof EmailMessage)) return false;
        EmailMessage other = (EmailMessage) _other;

        // Two messages match only when both string 0 and string 3 are equal.
        String thisId = getString((byte) 0);
        String otherId = other.getString((byte) 0);

        String thisAccount = getString((byte) 3);
        String otherAccount = other.getString((byte) 3);

        return
                StringUtil.equals(otherId, thisId) &&
                        StringUtil.equals(thisAccount, otherAccount);
    }
}
