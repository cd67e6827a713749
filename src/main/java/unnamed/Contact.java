/*
 * Holds a contact as six string slots and moves it between two byte formats. The tagged stream
 * format, used by readBody and writeTo, writes the slot 0 string first, then a count and only the
 * requested fields, each as a tag byte followed by a short block. The record format splits a
 * header holding all six strings plus the data record id from a data part that holds only the
 * ItemData.EMPTY_BYTES placeholder. Sorting and list display use a key from slot 2 with slot 1 as
 * fallback, and compareRank moves keys that begin with the current search text ahead of the rest.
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

public final class Contact extends BaseItem implements ItemData {
	/**
	 * Stays -1 until a record id is assigned.
	 */
	public int recordId = -1;

	/**
	 * -1 means the data shares the header record; getDataRecordId falls back to recordId in that
	 * case.
	 */
	private int dataRecordId = -1;

	public final byte getStringFieldCount() {
		return 6;
	}

	public Contact(int id) {
		super(ContactsScreen.getInstance());

		recordId = id;
	}

	public Contact(InputStream stream) {
		super(ContactsScreen.getInstance());

		readBody(stream);
	}

	// Reads one tagged field: a type byte followed by a length-prefixed value
	private void readField(final InputStream stream) throws Exception {
		// Tag n fills string slot n-1; for example, tag 4 fills slot 3. The block is read before
		// the switch, so an unknown tag is still consumed and the stream stays aligned.
		final byte field = (byte) stream.read();
		final byte bytes[] = IoUtil.readShortBlock(stream);

		switch (field) {
		case 2:
			setString((byte) 1, StringUtil.decode(bytes));
			break;

		case 3:
			setString((byte) 2, StringUtil.decode(bytes));
			break;

		case 4:
			setString((byte) 3, StringUtil.decode(bytes));
			break;

		case 5:
			setString((byte) 4, StringUtil.decode(bytes));
			break;

		case 6:
			setString((byte) 5, StringUtil.decode(bytes));
			break;
		}
	}

	/**
	 * Mirrors readField: slot n-1 is sent under tag n. For a tag outside 2..6 only the tag byte is
	 * written.
	 */
	private void writeField(final OutputStream stream, final byte field)
			throws Exception {
		byte bytes[] = null;
		stream.write(field);

		switch (field) {
		case 2:
			bytes = StringUtil.encode(getString((byte) 1));
			break;

		case 3:
			bytes = StringUtil.encode(getString((byte) 2));
			break;

		case 4:
			bytes = StringUtil.encode(getString((byte) 3));
			break;

		case 5:
			bytes = StringUtil.encode(getString((byte) 4));
			break;

		case 6:
			bytes = StringUtil.encode(getString((byte) 5));
			break;

		default:
			return;
		}

		IoUtil.writeShortBlock(stream, bytes);
	}

	/**
	 * The field count is one unsigned byte; an end-of-stream -1 skips the loop. Any exception is
	 * logged and leaves the fields read so far in place.
	 */
	private void readBody(final InputStream stream) {
		try {
			setString((byte) 0, StringUtil.decode(IoUtil
					.readByteArray(stream)));

			final int length = stream.read();

			for (int i = 0; i < length; i++) {
				readField(stream);
			}
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.fromBytes: " + e);
		}
	}

	/**
	 * A null field list writes a count of 0, so a reader gets back only the slot 0 string. write
	 * keeps only the low 8 bits of the count.
	 */
	public final void writeTo(final OutputStream stream, final byte fields[]) {
		try {
			IoUtil.writeByteArray(stream, StringUtil
					.encode(getString((byte) 0)));

			if (fields == null) {
				stream.write(0);
				return;
			}

			stream.write(fields.length);

			for (int i = 0; i < fields.length; i++) {
				writeField(stream, fields[i]);
			}
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.toBytes: " + e);
		}
	}

	/**
	 * Slot 2, or slot 1 when StringUtil.orDefault falls back.
	 */
	private String getSortKey() {
		return StringUtil.orDefault(getString((byte) 2),
				getString((byte) 1));
	}

	/**
	 * True when any of slots 1 to 5 holds text; slot 0 is not checked.
	 */
	public final boolean hasContent() {
		return !(StringUtil.isEmpty(getString((byte) 1))
				&& StringUtil.isEmpty(getString((byte) 2))
				&& StringUtil.isEmpty(getString((byte) 3))
				&& StringUtil.isEmpty(getString((byte) 5)) && StringUtil
					.isEmpty(getString((byte) 4)));
	}

	public final void setHeaderRecordId(int recordId) {
		this.recordId = recordId;
	}

	public final int getHeaderRecordId() {
		return recordId;
	}

	public final void setDataRecordId(int dataRecordId) {
		this.dataRecordId = dataRecordId;
	}

	public final int getDataRecordId() {
		// For example, dataRecordId -1 with recordId 7 returns 7.
		return dataRecordId == -1 ? recordId : dataRecordId;
	}

	/**
	 * Each value is read only while bytes remain, so a shorter header fills the leading slots and
	 * leaves the rest unchanged. The order must match getHeaderBytes.
	 */
	public final void setHeaderBytes(final byte bytes[]) {
		if (bytes == null) {
			return;
		}

		final DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(bytes));

		try {
			if (stream.available() > 0) {
				setString((byte) 0, stream.readUTF());
			}

			if (stream.available() > 0) {
				setString((byte) 1, stream.readUTF());
			}

			if (stream.available() > 0) {
				setString((byte) 2, stream.readUTF());
			}

			if (stream.available() > 0) {
				setString((byte) 3, stream.readUTF());
			}

			if (stream.available() > 0) {
				setString((byte) 4, stream.readUTF());
			}

			if (stream.available() > 0) {
				setString((byte) 5, stream.readUTF());
			}

			if (stream.available() > 0) {
				dataRecordId = stream.readInt();
			}
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.setHeaderBytes: " + e);
		}
	}

	public final byte[] getHeaderBytes() {
		final ByteArrayOutputStream _stream = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(_stream);

		try {
			stream.writeUTF(getString((byte) 0));
			stream.writeUTF(getString((byte) 1));
			stream.writeUTF(getString((byte) 2));
			stream.writeUTF(getString((byte) 3));
			stream.writeUTF(getString((byte) 4));
			stream.writeUTF(getString((byte) 5));
			stream.writeInt(dataRecordId);

			stream.flush();
			stream.close();
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.getHeaderBytes: " + e);
		}

		return _stream.toByteArray();
	}

	/**
	 * Only skips past the placeholder; nothing from the data part is stored.
	 */
	public final void setDataBytes(final byte bytes[]) {
		if (bytes == null) {
			return;
		}

		final DataInputStream stream = new DataInputStream(
				new ByteArrayInputStream(bytes));

		try {
			if (stream.available() > 0) {
				stream.skip(ItemData.EMPTY_BYTES.length);
			}
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.setDataBytes: " + e);
		}
	}

	public final byte[] getDataBytes() {
		final ByteArrayOutputStream _stream = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(_stream);

		try {
			stream.write(ItemData.EMPTY_BYTES);

			stream.flush();
			stream.close();
		} catch (Exception e) {
			MORANGE.instance.log.logLine("Contact.getDataBytes: " + e);
		}

		return _stream.toByteArray();
	}

	/**
	 * For example, with search text "an", the keys "Anna" and "Bob" give -1, because only "Anna"
	 * starts with it when case is ignored. When both keys match, or neither does, plain string
	 * order decides.
	 */
	public final int compareRank(final BaseItem other) {
		final Contact p = (Contact) other;
		final String thisKey = getSortKey();
		final String otherKey = p.getSortKey();
		final String prefix = ContactsScreen.getInstance().getSearchQuery().text;

		// Entries matching the current search prefix sort first
		if (!StringUtil.isEmpty(prefix)) {
			final boolean thisMatches = thisKey.regionMatches(true, 0, prefix, 0, prefix.length());
			final boolean otherMatches = otherKey.regionMatches(true, 0, prefix, 0, prefix.length());

			if (thisMatches != otherMatches) {
				return thisMatches ? -1 : 1;
			}

			return StringUtil.compare(thisKey, otherKey);
		} else {
			return StringUtil.compare(thisKey, otherKey);
		}
	}

	public final Image getIcon() {
		return Images.get(Images.contactIcon);
	}

	public final String getTextAt(final int i) {
		return i == 0 ? getSortKey() : "";
	}

	public final byte getMaxLines() {
		return 1;
	}

	/**
	 * Compares slot 0 when both contacts have one. Otherwise it compares slot 1 if either side has
	 * it, then slot 2, and returns false when all three are empty on both sides.
	 */
	public final boolean isSameAs(final BaseItem _item) {
		if (!(_item instanceof Contact)) {
			return false;
		}

		final Contact item = (Contact) _item;

		if (StringUtil.isEmpty(item.getString((byte) 0))
				|| StringUtil.isEmpty(getString((byte) 0))) {
			if (StringUtil.isEmpty(item.getString((byte) 1))
					&& StringUtil.isEmpty(getString((byte) 1))) {
				if (StringUtil.isEmpty(item.getString((byte) 2))
						&& StringUtil.isEmpty(getString((byte) 2))) {
					return false;
				} else {
					return StringUtil.equals(item
							.getString((byte) 2),
							getString((byte) 2));
				}
			} else {
				return StringUtil.equals(item.getString((byte) 1),
						getString((byte) 1));
			}
		} else {
			return item.getString((byte) 0).equals(getString((byte) 0));
		}
	}

	public final boolean matches(final SearchQuery query) {
		return super.matches(query, true);
	}
}
