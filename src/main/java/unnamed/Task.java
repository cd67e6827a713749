/*
 * Holds a task as three strings, two millisecond times and three bytes, with byte slot 1 picking
 * the status icon. The tagged stream format writes slot 0 and then the requested fields, storing
 * times as whole seconds in four bytes. The record format puts everything except string slot 2 in
 * the header and keeps slot 2 alone in the data part. loadData fetches that part through
 * TaskListPage on demand, and unloadData clears it again.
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

public final class Task extends BaseItem implements ItemData
{
	public static final String PRIORITY_NAMES[] = {Lang.translate("Low"), Lang.translate("Normal"), Lang.translate("High")};

	public static final String STATUS_NAMES[] = {Lang.translate("Not started"), Lang.translate("In progress"), Lang.translate("Completed"), Lang.translate("Waiting"), Lang.translate("Deferred")};

	/**
	 * Indexed by byte slot 1 in getIcon; positions line up with STATUS_NAMES.
	 */
	public static final Image STATUS_ICONS[] = {Images.get(TaskIcons.notStartedIcon),
			Images.get(TaskIcons.inProgressIcon), Images.get(TaskIcons.completedIcon),
			Images.get(TaskIcons.waitingIcon), Images.get(TaskIcons.deferredIcon)};

	public int recordId;

	/**
	 * -1 means the data shares the header record; getDataRecordId falls back to recordId.
	 */
	private int dataRecordId;

	public Task(final int id)
	{
		super(TaskListPage.getInstance());

		recordId = -1;

		dataRecordId = -1;

		recordId = id;
	}

	public Task(final InputStream stream)
	{
		super(TaskListPage.getInstance());

		recordId = -1;

		dataRecordId = -1;

		readBody(stream);

		properties.retain();
	}

	// Reads one tagged field: a type byte followed by a length-prefixed value
	private void readField(final InputStream stream) throws Exception
	{
		// Tag 1 maps to string 1 and tag 7 to string 2; tags 2 and 3 hold seconds turned into
		// milliseconds; tags 4 to 6 take the first byte into byte slots 0 to 2. The block is
		// always consumed, even for unknown tags.
		final byte field = (byte) stream.read();
		final byte bytes[] = IoUtil.readShortBlock(stream);

		switch (field)
		{
		case 1:
			setString((byte) 1, StringUtil.decode(bytes));
			break;

		case 2:
			// Multiplying by 1000L makes the product long, so large second counts do not overflow
			// int.
			setLong((byte) 0, IoUtil.bytesToInt(bytes) * 1000L);
			break;

		case 3:
			setLong((byte) 1, IoUtil.bytesToInt(bytes) * 1000L);
			break;

		case 4:
			setByte((byte) 0, bytes[0]);
			break;

		case 5:
			setByte((byte) 1, bytes[0]);
			break;

		case 6:
			setByte((byte) 2, bytes[0]);
			break;

		case 7:
			setString((byte) 2, StringUtil.decode(bytes));
			break;
		}
	}

	private void writeField(final OutputStream stream, final byte field) throws Exception
	{
		byte bytes[] = null;
		stream.write(field);

		switch (field)
		{
		case 1:
			bytes = StringUtil.encode(getString((byte) 1));
			break;

		case 2:
			// Milliseconds are truncated to whole seconds; for example, 90500 is written as 90 and
			// reads back as 90000.
			bytes = IoUtil.intToBytes((int) (getLong((byte) 0) / 1000L));
			break;

		case 3:
			bytes = IoUtil.intToBytes((int) (getLong((byte) 1) / 1000L));
			break;

		case 4:
			bytes = new byte[] {getByte((byte) 0)};
			break;

		case 5:
			bytes = new byte[] {getByte((byte) 1)};
			break;

		case 6:
			bytes = new byte[] {getByte((byte) 2)};
			break;

		case 7:
			bytes = StringUtil.encode(getString((byte) 2));
			break;

		default:
			return;
		}

		IoUtil.writeShortBlock(stream, bytes);
	}

	private void readBody(final InputStream stream)
	{
		try
		{
			setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(stream)));

			// The count is read as a signed byte, so a value of 128 or more turns negative and no
			// fields are read.
			final byte length = (byte) stream.read();

			for (byte i = 0; i < length; i++)
			{
				readField(stream);
			}
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.fromBytes: " + e);
		}
	}

	/**
	 * The item is locked only while a field list is written, and finally unlocks only in that
	 * case, so every lock has exactly one matching unlock.
	 */
	public final void writeTo(final OutputStream stream, final byte fields[])
	{
		try
		{
			IoUtil.writeByteArray(stream, StringUtil.encode(getString((byte) 0)));

			if (fields == null)
			{
				stream.write(0);
			}
			else
			{
				lock();

				stream.write(fields.length);

				for (int i = 0; i < fields.length; i++)
				{
					writeField(stream, fields[i]);
				}
			}
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.toBytes: " + e);
		}
		finally
		{
			if (fields != null)
			{
				unlock();
			}
		}
	}

	public final byte getStringFieldCount()
	{
		return 3;
	}

	public final void setHeaderRecordId(final int id)
	{
		recordId = id;
	}

	public final int getHeaderRecordId()
	{
		return recordId;
	}

	public final void setDataRecordId(final int id)
	{
		dataRecordId = id;
	}

	public final int getDataRecordId()
	{
		return dataRecordId == -1 ? recordId : dataRecordId;
	}

	public final byte getByteFieldCount()
	{
		return 3;
	}

	public final byte getLongFieldCount()
	{
		return 2;
	}

	/**
	 * Each value is read only while bytes remain; the order must match getHeaderBytes.
	 */
	public final void setHeaderBytes(final byte bytes[])
	{
		if (bytes == null)
		{
			return;
		}

		final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));

		try
		{
			if (stream.available() > 0)
			{
				setString((byte) 0, stream.readUTF());
			}

			if (stream.available() > 0)
			{
				setString((byte) 1, stream.readUTF());
			}

			if (stream.available() > 0)
			{
				setLong((byte) 0, stream.readLong());
			}

			if (stream.available() > 0)
			{
				setLong((byte) 1, stream.readLong());
			}

			if (stream.available() > 0)
			{
				setByte((byte) 0, stream.readByte());
			}

			if (stream.available() > 0)
			{
				setByte((byte) 1, stream.readByte());
			}

			if (stream.available() > 0)
			{
				setByte((byte) 2, stream.readByte());
			}

			if (stream.available() > 0)
			{
				dataRecordId = stream.readInt();
			}
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.setHeaderBytes: " + e);
		}
	}

	public final byte[] getHeaderBytes()
	{
		final ByteArrayOutputStream _stream = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(_stream);

		try
		{
			stream.writeUTF(getString((byte) 0));
			stream.writeUTF(getString((byte) 1));
			stream.writeLong(getLong((byte) 0));
			stream.writeLong(getLong((byte) 1));
			stream.writeByte(getByte((byte) 0));
			stream.writeByte(getByte((byte) 1));
			stream.writeByte(getByte((byte) 2));
			stream.writeInt(dataRecordId);

			stream.flush();
			stream.close();
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.getHeaderBytes: " + e);
		}

		return _stream.toByteArray();
	}

	public final void setDataBytes(final byte bytes[])
	{
		if (bytes == null)
		{
			return;
		}

		final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
		try
		{
			if (stream.available() > 0)
			{
				setString((byte) 2, stream.readUTF());
			}
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.setDataBytes: " + e);
		}
	}

	public final byte[] getDataBytes()
	{
		final ByteArrayOutputStream _stream = new ByteArrayOutputStream();
		final DataOutputStream stream = new DataOutputStream(_stream);
		try
		{
			stream.writeUTF(getString((byte) 2));

			stream.flush();
			stream.close();
		}
		catch (Exception e)
		{
			MORANGE.instance.log.logLine("Task.getDataBytes: " + e);
		}

		return _stream.toByteArray();
	}

	/**
	 * Skipped while recordId is 0 or less, since no stored record can hold the data yet.
	 */
	public final void loadData()
	{
		if (recordId > 0)
		{
			TaskListPage.getInstance().loadRecordData(this);
		}
	}

	public final void unloadData()
	{
		setString((byte) 2, null);
	}

	/**
	 * The rank is long slot 0 in whole seconds.
	 */
	public final int getRank()
	{
		return (int) (getLong((byte) 0) / 1000L);
	}

	/**
	 * Falls back to the default icon when no status icon is found for byte slot 1.
	 */
	public final Image getIcon()
	{
		Image ret = (Image) IoUtil.safeGet(STATUS_ICONS, getByte((byte) 1));

		if (ret == null)
		{
			ret = Images.defaultIcon;
		}

		return ret;
	}

	public final String getTextAt(final int i)
	{
		return i == 0 ? getString((byte) 1) : "";
	}

	public final byte getMaxLines()
	{
		return 1;
	}

	/**
	 * Compares string slot 0 when both tasks have one; otherwise it compares slot 1, passing true
	 * as the extra flag to StringUtil.equals.
	 */
	public final boolean isSameAs(final BaseItem _item)
	{
		if (!(_item instanceof Task))
		{
			return false;
		}

		final Task item = (Task) _item;

		if (!StringUtil.isEmpty(getString((byte) 0)) && !StringUtil.isEmpty(item.getString((byte) 0)))
		{
			return StringUtil.equals(item.getString((byte) 0), getString((byte) 0));
		}

		return StringUtil.equals(item.getString((byte) 1), getString((byte) 1), true);
	}
}
