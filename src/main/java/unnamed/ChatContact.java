/*
 * Represents one chat contact whose identifier, state, display name and service live in the
 * inherited property bag, with direct links to its account, its open session and a tag. readFrom
 * and writeTo move a contact through a byte stream: service byte, identifier as a byte array, a
 * count, then tagged fields. The online state drives ordering, icons and badges, and matches
 * filters by open session or owning account before the base text search.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Container for buddy status.
 */

public final class ChatContact extends BaseItem {
  public Object tag;
  public ChatAccount account;
  public ChatSession session;
  
  private static final byte EXTRA_ENTRY_STATE = 3;
  private static final byte EXTRA_ENTRY_DISPLAY_NAME = 4;
  
  /**
   * ID and SERVICE share key 0 but are read through the string and byte accessors respectively.
   */
  private static final byte ID = 0;
  private static final byte STATE = 1;
  private static final byte DISPLAY_NAME = 3;
  public static final byte SERVICE = 0;
  
  public final byte getStringFieldCount() {
    return 5;
  }
  
  public final byte getByteFieldCount() {
    return 2;
  }
  
  public ChatContact() {
    super(ChatRootScreen.getInstance());
  }

  public ChatContact(InputStream in) {
    super(ChatRootScreen.getInstance());
    readFrom(in);
  }

  public final boolean isOnline() {
    if (getByte(STATE) != 0) {
      return true;
    }
    return false;
  }

  public final void setAccount(ChatAccount acc) {
    this.account = acc;
    if (acc != null) {
      setByte(SERVICE, acc.header.getByte(SERVICE));
    }
  }

  public final String getDisplayName() {
    if (!StringUtil.isEmpty(getString(DISPLAY_NAME))) {
      return getString(DISPLAY_NAME);
    }
    return getString(ID);
  }

  private void readField(InputStream in) throws Exception {
    // The value array is read before the tag is checked, so an unknown tag still consumes its
    // payload and the stream stays aligned for the next field.
    byte field = (byte) in.read();
    byte[] value = IoUtil.readByteArray(in);

    switch (field) {
      case 1:
        setString((byte) 1, StringUtil.decode(value));
        break;
      case 2:
        setString((byte) 4, StringUtil.decode(value));
        break;
      case EXTRA_ENTRY_STATE:
        setByte(STATE, value[0]);
        break;
      case EXTRA_ENTRY_DISPLAY_NAME:
        setString(DISPLAY_NAME, StringUtil.decode(value));
        break;
      case 6:
        setString((byte) 2, StringUtil.decode(value));
        break;
    }
  }

  private void writeField(OutputStream out, byte field) throws Exception {
    out.write(field);

    switch (field) {
      // Only tags 1 and 2 carry a payload here; any other tag is written as the bare tag byte.
      case 1:
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 1)));
        break;
      case 2:
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 4)));
        break;
    }
  }

  public final void readFrom(InputStream in) {
    try {
      setByte(SERVICE, (byte) in.read());
      setString(ID, StringUtil.decode(IoUtil.readByteArray(in)));
      // A count above 127 turns negative after the cast, so no fields are read. Any exception is
      // logged and the fields set before it stay.
      byte fieldCount = (byte) in.read();

      for (byte i = 0; i < fieldCount; i++) {
        readField(in);
      }
    } catch (Exception e) {
      MORANGE.instance.log.logLine("ChatContact.fromBytes: " + e);
    }
  }

  public final void writeTo(OutputStream out, byte[] fields) {
    try {
      out.write(getByte(SERVICE));
      IoUtil.writeByteArray(out, StringUtil.encode(getString(ID)));
      if (fields == null) {
        out.write(0);
        return;
      }
      out.write(fields.length);

      for (int i = 0; i < fields.length; i++) {
        writeField(out, fields[i]);
      }
    } catch (Exception e) {
      MORANGE.instance.log.logLine("ChatContact.toBytes: " + e);
    }
  }

  /**
   * Online contacts sort before offline ones and equal states fall back to display-name order:
   * online against offline returns -1, the reverse returns 1.
   */
  public final int compareRank(BaseItem acc) {
    ChatContact c = (ChatContact) acc;
    boolean mine = isOnline();
    boolean his = c.isOnline();

    if (mine == his) {
      return StringUtil.compare(getDisplayName(), c.getDisplayName());
    } else if (mine && !his) {
      return -1;
    }
    return 1;
  }

  public final Image getIcon() {
    // An open session supplies its own status icon; otherwise online contacts get the normal
    // contact icon and offline ones a gray copy.
    if (session != null) {
      return session.getStatusIcon();
    }

    if (isOnline()) {
      return Images.get(Images.contactIcon);
    }

    return Images.getGray(Images.contactIcon);
  }

  public final Image getBadge() {
    switch (getByte(STATE)) {
      case 2:
        return Images.get(ChatIcons.awayIcon);
      case 3:
        return Images.get(ChatIcons.busyIcon);
      default:
        break;
    }
    return Images.emptyImage;
  }

  public final String getTextAt(int index) {
    if (index == 0) {
      if (ChatRootScreen.getInstance().showIds) {
        return getDisplayName();
      }
      return getString(ID);
    }
    return "";
  }

  public final byte getMaxLines() {
    return 1;
  }

  public final boolean isSameAs(BaseItem acc) {
    if (!(acc instanceof ChatContact)) {
      return false;
    }
    ChatContact c = (ChatContact) acc;

    // Untagged contacts match on ID, service byte and the same account object; once either side
    // has a tag, only the same tag object counts, so tagged against untagged never matches.
    if (c.tag == null && tag == null) {
      if (StringUtil.equals(c.getString(ID), getString(ID), true) &&
          c.getByte(SERVICE) == getByte(SERVICE) && c.account == account) {
        return true;
      }
      return false;
    }

    if (c.tag == tag) {
      return true;
    }
    return false;
  }

  public final boolean matches(SearchQuery query) {
    if (SearchQuery.isEmpty(query)) {
      return true;
    }

    // The all-chats filter keeps only contacts with an open session; any other query data is taken
    // as the account whose contacts to keep.
    if (query.data == ChatRootScreen.allChats) {
      if (session != null && super.matches(query)) {
        return true;
      }
      return false;
    } else {
      if (account == query.data && super.matches(query)) {
        return true;
      }
      return false;
    }
  }
}
