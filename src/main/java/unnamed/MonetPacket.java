/*
 * Holds a packet header plus an optional body, keeping every header value in the inherited
 * property store under small byte keys. Int 0 is zero for a control packet, int 1 carries the
 * control code, string 0 holds a tag and flag 0 records whether that tag ended with a dot. The
 * stream constructor parses a header through readFields, writeTo emits the same layout followed by
 * the body, and toBytes buffers that output.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MonetPacket extends PropertyHolder implements Writable {
	
	public Writable body;
	public InputStream input;	
	/**
	 * These counts give one string, two int and one flag slot, matching the keys used throughout
	 * the class.
	 */
	public final byte getStringFieldCount() {
		return 1;
	}
	public final byte getIntFieldCount() {
		return 2;
	}
	public final byte getFlagFieldCount() {
		return 1;
	}
	public MonetPacket(InputStream inInput) throws IOException {
		readFields(inInput);
		
	}
	public MonetPacket() {
		super();
	}
	public MonetPacket(int controlCode, Writable packetBody) {
		super();
    	this.putInt((byte) 0, 0);
    	this.putInt((byte) 1, controlCode);
    	body = packetBody;
	}
	public final boolean isControlPacket() {
		if (getInt((byte) 0) == 0)
			return true;
		return false;
	}
	public final int getControlCode() {
		if (getInt((byte) 0) == 0)
			return getInt((byte) 1);
		else
			return -1;
	}
	/**
	 * The third int is read and discarded only to stay aligned with the layout. The tag is read
	 * only when int 0 is non-zero, so control packets carry no string.
	 */
	private void readFields(InputStream inInput) throws IOException {
		input = inInput;
		putInt((byte) 0, IoUtil.readInt(inInput));		
		putInt((byte) 1, IoUtil.readInt(inInput));
		IoUtil.readInt(inInput); // unused, always written as 0
		if (getInt((byte) 0) != 0) {
			String tag = StringUtil.decode(IoUtil.readByteArray(inInput));
			if (!StringUtil.isEmpty(tag)) {
				if (tag.startsWith("-"))
					tag = tag.substring(1);
				// For example, "-abc." becomes "abc" with flag 0 set.
				if (tag.endsWith(".")) {
					tag = tag.substring(0, tag.length() - 1);
					this.putBoolean((byte) 0, true);
				}
			}
			putString((byte) 0, tag);
		}
	}
	public final void writeTo(OutputStream inOutput) throws IOException {
		IoUtil.writeInt(inOutput, getInt((byte) 0));
		IoUtil.writeInt(inOutput, getInt((byte) 1));
		IoUtil.writeInt(inOutput, 0);
		if (getInt((byte) 0) != 0) {
			IoUtil.writeByteArray(inOutput, StringUtil.encode(this.getString((byte) 0)));
		}
		if (body != null)
			body.writeTo(inOutput);
	}
	public final byte[] toBytes() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			writeTo(buf);
			return IoUtil.toByteArray(buf);
		} catch (Exception ex) {
			// Any failure is logged and null is returned, so callers must check for null.
			Main.MORANGE.instance.log.logLine("monetpacket.toBytes: " + ex);
		}
		return null;
	}
}
