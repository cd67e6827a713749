/*
 * Represents an email account whose four strings and two bytes live in the property bag and whose
 * header record is serialized as string 0 followed by a count and tagged fields. getHeaderBytes
 * writes the five tags listed in headerFields and setHeaderBytes parses them back through
 * fromBytes; the data side of ItemData carries no bytes. The list shows string 0 and a status
 * message chosen by byte 1, and ordering and identity both use string 0.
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

public final class EmailAccount extends BaseItem implements ItemData {
  public static final String[] protocolNames = new String[] {Lang.translate("POP3"),
    Lang.translate("IMAP"), Lang.translate("Secure (SSL) POP3"), Lang.translate("Secure (SSL) IMAP")};

  public static final String[] statusMessages = new String[] {Lang.translate("Status OK"),
    Lang.translate("Email server not reachable.") + " (" + Lang.translate("POP3/IMAP not enabled?") +
    ")", Lang.translate("Wrong username and/or password"), Lang.translate("Waiting for verification"),
    Lang.translate("Server cannot detect settings for this Email address. Please fill in more information.") };

  /**
   * Header record id; also serves as the data record id until setDataRecordId supplies another.
   */
  public int recordId = -1;
  private int dataRecordId = -1;

  public final byte getStringFieldCount() {
    return 4;
  }

  public final byte getByteFieldCount() {
    return 2;
  }
  
  public EmailAccount(int recordId) {
    super(EmailAccounts.getInstance());
    this.recordId = recordId;
  }

  public EmailAccount(InputStream in) {
    super(EmailAccounts.getInstance());
    fromBytes(in);
  }

  private void readField(InputStream in) throws Exception {
    // Each tag reads its own payload: tags 1 and 5 a raw byte, tags 2 to 4 a byte array. An
    // unknown tag reads nothing more, so the following bytes are taken as the next tag.
    switch ((byte) in.read()) {
      case 1:
        setByte((byte) 0, (byte) in.read());
        break;
      case 2:
        setString((byte) 1, StringUtil.decode(IoUtil.readByteArray(in)));
        break;
      case 3:
        setString((byte) 2, StringUtil.decode(IoUtil.readByteArray(in)));
        break;
      case 4:
        setString((byte) 3, StringUtil.decode(IoUtil.readByteArray(in)));
        break;
      case 5:
        setByte((byte) 1, (byte) in.read());
        break;
    }
  }

  private void writeField(OutputStream out, byte index) throws Exception {
    out.write(index);
    switch (index) {
      case 1:
        out.write(getByte((byte) 0));
        break;
      case 2:
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 1)));
        break;
      case 3:
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 2)));
        break;
      case 4:
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 3)));
        break;
      case 5:
        out.write(getByte((byte) 1));
        break;
    }
  }

  private void fromBytes(InputStream in) {
    try {
      setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(in)));
      // A count byte above 127 becomes negative and no tagged fields are read; exceptions are
      // logged and leave the fields parsed so far.
      byte cnt = (byte) in.read();

      for (byte i = 0; i < cnt; i++) {
        readField(in);
      }
    } catch (Exception e) {
      MORANGE.instance.log.logLine("EmailAccount.fromBytes: " + e);
    }
  }

  public final void toBytes(OutputStream out, byte[] scope) {
    try {
      IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 0)));
      // A null scope still writes a zero count, so a reader sees string 0 and no fields.
      if (scope == null) {
        out.write(0);
        return;
      }
      out.write(scope.length);

      for (int i = 0; i < scope.length; i++) {
        writeField(out, scope[i]);
      }
    } catch (Exception e) {
      MORANGE.instance.log.logLine("EmailAccount.toBytes: " + e);
    }
  }

  public final String getStatusText() {
    return IoUtil.getString(EmailAccount.statusMessages, getByte((byte) 1));
  }

  public static final byte[] headerFields = {1, 2, 3, 4, 5};

  public final boolean isTogglable() {
    // Returns false only when ptrKeepEmail is set and string 0 equals the user name without its
    // domain, as judged by StringUtil.equals; every other account can be toggled.
    if (MORANGE.instance.ptrKeepEmail && StringUtil.equals(getString((byte) 0),
        MORANGE.instance.getUserNameWithoutDomain(), true)) {
      return false;
    }
    return true;
  }

  public final void setHeaderRecordId(int recordId) {
    this.recordId = recordId;
  }

  public final int getHeaderRecordId() {
    return recordId;
  }

  public final void setDataRecordId(int id) {
    dataRecordId = id;
  }

  public final int getDataRecordId() {
    // -1 means no separate data record was set, so the header record id is returned instead;
    // recordId 7 with no data record gives 7.
    if (dataRecordId == -1) {
      return recordId;
    }
    return dataRecordId;
  }

  public final void setHeaderBytes(byte[] data) {
    if (data == null) {
      return;
    }
    ByteArrayInputStream bs = new ByteArrayInputStream(data);
    new DataInputStream(bs);

    try {
      fromBytes(bs);
    } catch (Exception e) {
      MORANGE.instance.log.logLine("EmailAccount.setHeaderBytes: " + e);
    }
  }

  public final byte[] getHeaderBytes() {
    // toBytes writes straight into the byte array stream; bytes written before an exception are
    // still returned.
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bs);

    try {
      toBytes(bs, EmailAccount.headerFields);
      out.flush();
      out.close();
    } catch (Exception e) {
      MORANGE.instance.log.logLine("EmailAccount.getHeaderBytes: " + e);
    }
    return bs.toByteArray();
  }

  /**
   * The data payload is empty: incoming bytes are ignored and getDataBytes returns
   * ItemData.EMPTY_BYTES.
   */
  public final void setDataBytes(byte[] extra) {
  }

  public final byte[] getDataBytes() {
    return ItemData.EMPTY_BYTES;
  }

  public final int getRank() {
    return 0;
  }
  
  public final Image getIcon() {
    return Images.emailIcon;
  }

  public final String getTextAt(int index) {
    if (index == 0) {
      return getString((byte) 0);
    }
    if (index == 1) {
      return getStatusText();
    }
    return "";
  }

  public final byte getMaxLines() {
    return 2;
  }
  
  /**
   * Orders accounts by string 0 through StringUtil.compare; the cast fails for any other item
   * type.
   */
  public final int compareRank(BaseItem acc) {
    EmailAccount e = (EmailAccount) acc;
    return StringUtil.compare(getString((byte) 0), e.getString((byte) 0));
  }
  
  public final boolean isSameAs(BaseItem acc) {
    if (!(acc instanceof EmailAccount)) {
      return false;
    }
    EmailAccount e = (EmailAccount) acc;
    return StringUtil.equals(e.getString((byte) 0), getString((byte) 0), true);
  }
}
