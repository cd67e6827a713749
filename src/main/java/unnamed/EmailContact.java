/*
 * Keeps one email address and an optional display name as string properties 0 and 1, and reads or
 * writes them as two byte arrays in that order. writeEmpty writes two zero bytes in place of a
 * contact. Errors while reading or writing are logged and not rethrown, so a failed read keeps
 * whichever field was already set.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

public final class EmailContact extends PropertyHolder
{
  public EmailContact(String email, String displayName)
  {
    putString((byte) 0, email);
    putString((byte) 1, displayName);
  }

  public EmailContact() {
  }

  public EmailContact(InputStream in) {
    readFrom(in);
  }

  public final String toDisplayString() {
    StringBuffer sb = new StringBuffer();
    String name = getString((byte) 1);
    // The name is added only when it is non-empty, so a contact renders as "<address>" or as
    // "Name<address>", with no space between the two.
    if (!StringUtil.isEmpty(name))
      sb.append(name);
    sb.append("<").append(getString((byte) 0)).append(">");
    return sb.toString();
  }

  /**
   * Only the address counts: a contact with a name but no address is empty.
   */
  public final boolean isEmpty() {
    return StringUtil.isEmpty(getString((byte) 0));
  }

  private void readFrom(InputStream in)
  {
    try
    {
      String email = StringUtil.decode(IoUtil.readByteArray(in));
      putString((byte) 0, email);

      String displayName = StringUtil.decode(IoUtil.readByteArray(in));
      putString((byte) 1, displayName);
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("EmailContact.fromBytes: " + ex);
    }
  }

  public static void writeEmpty(OutputStream out) {
    try {
      out.write(0);
      out.write(0);
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("EmailContact.emptyToBytes: " + ex);
    }
  }

  public final void writeTo(OutputStream out) {
    try {
      IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 0)));
      IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 1)));
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("EmailContact.toBytes: " + ex);
    }
  }

  /**
   * Matches the two string slots, 0 and 1, used by this class.
   */
  public final byte getStringFieldCount()
  {
    return 2;
  }
}
