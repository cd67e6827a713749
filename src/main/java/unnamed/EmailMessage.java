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
    public int status = -1;
    private int serverUid = -1;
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

    public EmailMessage(int status) {
        super(EmailScreen.getInstance());
        this.status = status;
    }

    public EmailMessage(InputStream bytes) {
        super(EmailScreen.getInstance());
        readFrom(bytes);
        properties.retain();
    }

    private void readFrom(InputStream bytes) {
        try {
            setString((byte) 3, StringUtil.decode(IoUtil.readByteArray(bytes)));
            setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(bytes)));
            setString((byte) 1, StringUtil.decode(IoUtil.readShortBlock(bytes)));
            setLong((byte) 0, IoUtil.readInt(bytes) * 1000L);
            setByte((byte) 1, (byte) bytes.read());
            setFrom(new EmailContact(bytes));
            sender = new EmailContact(bytes);
            to = null;
            byte _to = (byte) bytes.read();
            if (_to > 0) {
                to = new Vector();
            }
            for (byte i = 0; i < _to; i++) to.addElement(new EmailContact(bytes));
            cc = null;
            byte _cc = (byte) bytes.read();
            if (_cc > 0) {
                cc = new Vector();
            }
            for (byte i = 0; i < _cc; i++) cc.addElement(new EmailContact(bytes));
            bcc = null;
            byte _bcc = (byte) bytes.read();
            if (_bcc > 0) {
                bcc = new Vector();
            }
            for (byte i = 0; i < _bcc; i++) bcc.addElement(new EmailContact(bytes));
            setString((byte) 2, getSummaryAddress());
            body = new EmailBody(bytes);
            attachments = null;
            byte _attachments = (byte) bytes.read();
            if (_attachments > 0) {
                attachments = new Vector();
            }
            for (byte i = 0; i < _attachments; i++) {
                attachments.addElement(new EmailAttachment(bytes));
            }
            setByte((byte) 2, _attachments);
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.fromBytes: " + ex);
        }
    }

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

    public void writeMessageTo(OutputStream bytes) {
        lock();
        try {
            IoUtil.writeByteArray(bytes, StringUtil.encode(getString((byte) 3)));
            IoUtil.writeByteArray(bytes, StringUtil.encode(getString((byte) 0)));
            IoUtil.writeShortBlock(bytes, StringUtil.encode(getString((byte) 1)));
            IoUtil.writeInt(bytes, (int) (getLong((byte) 0) / 1000L));
            bytes.write(getByte((byte) 1));
            if (from == null) {
                EmailContact.writeEmpty(bytes);
            } else {
                from.writeTo(bytes);
            }
            if (sender == null) {
                EmailContact.writeEmpty(bytes);
            } else {
                sender.writeTo(bytes);
            }
            writeAddresses(bytes, to);
            writeAddresses(bytes, cc);
            writeAddresses(bytes, bcc);
            if (body == null) {
                EmailBody.writeEmpty(bytes);
            } else {
                body.writeTo(bytes);
            }
            if (attachments == null) {
                bytes.write(0);
            } else {
                bytes.write(attachments.size());
                for (int i = 0; i < attachments.size(); i++) {
                    ((EmailAttachment) attachments.elementAt(i)).writeBytes(bytes);
                }
            }
        } catch (Exception ex) {
            MORANGE.instance.log.logLine("Email.toBytes: " + ex);
        } finally {
            unlock();
        }
    }

    public final int getHeaderRecordId() {
        return this.status;
    }

    public final void setHeaderRecordId(int cnt) {
        this.status = cnt;
    }

    public void setDataRecordId(int status) {
        serverUid = status;
    }

    public int getDataRecordId() {
        if (serverUid == -1) return status;
        return serverUid;
    }

    public void setHeaderBytes(byte[] payload) {
        if (payload == null) return;

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            if (dataInputStream.available() > 0) setByte((byte) 0, dataInputStream.readByte());
            if (dataInputStream.available() > 0) setLong((byte) 0, dataInputStream.readLong());

            if (dataInputStream.available() > 0) setString((byte) 2, dataInputStream.readUTF());
            if (dataInputStream.available() > 0) setString((byte) 1, dataInputStream.readUTF());
            if (dataInputStream.available() > 0) serverUid = dataInputStream.readInt();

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
            outputStream.writeInt(serverUid);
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
        return new byte[0];
    }

    public void loadData() {
        if (this.status > 0) {
            ((ItemListScreen) EmailScreen.getInstance()).loadRecordData(this);
        }
    }

    public void unloadData() {
        body = null;
        to = null;
        cc = null;
        bcc = null;
    }

    public String getContactName() {
        if (from == null && sender == null) return "";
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
        String _subject = getString((byte) 0);
        int tab = _subject.indexOf('\t');
        if (tab < 0 || tab > _subject.length() - 1) return "";
        return _subject.substring(tab + 1);
    }


    public void setReferenceId(String value) {
        String _subject = getString((byte) 0);
        int tab = _subject.indexOf('\t');
        if (tab < 0 || tab >= _subject.length()) {
            setString((byte) 0, _subject + '\t' + value);
        } else {
            setString((byte) 0, _subject.substring(0, tab) + '\t' + value);
        }
    }

    private String toAddressList() {
        if (to == null) return "";
        Vector addresses = new Vector();
        for (int i = 0; i < to.size(); i++) {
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
        if (isReceivedState()) {
            return getFromAddress();
        } else {
            return toAddressList();
        }
    }

    public int getRank() {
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

        String thisText = getString((byte) 0);
        String otherText = other.getString((byte) 0);

        String thisUID = getString((byte) 3);
        String otherUID = other.getString((byte) 3);

        return
                StringUtil.equals(otherText, thisText) &&
                        StringUtil.equals(thisUID, otherUID);
    }
}
