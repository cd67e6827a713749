// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

/**
 * One MORANGE packet: i32 type | i32 value | i32 0 | [str8 tag if type != 0] | body.
 * On the wire each packet is framed as i32 length | packet.
 */
public final class Packet {
    public static final int CONTROL = 0;
    public static final int PING = 1;
    public static final int LOGIN = 3;
    public static final int LOGOUT = 5;
    public static final int KICK = 5;

    public final int type;
    public final int value;
    public final String tag;
    public final byte[] body;

    public Packet(int type, int value, String tag, byte[] body) {
        this.type = type;
        this.value = value;
        this.tag = tag == null ? "" : tag;
        this.body = body == null ? new byte[0] : body;
    }

    /** A service packet S→C: value 0, the given tag (null = none). */
    public static Packet service(int type, String tag, byte[] body) {
        return new Packet(type, 0, tag, body);
    }

    /** A control packet (type 0) with the given code. */
    public static Packet control(int code, byte[] body) {
        return new Packet(CONTROL, code, null, body);
    }

    public static Packet parse(byte[] packet) {
        Wire.Reader r = new Wire.Reader(packet);
        int type = r.i32();
        int value = r.i32();
        r.i32();
        String tag = null;
        if (type != CONTROL) {
            tag = r.str8();
        }
        return new Packet(type, value, tag, r.rest());
    }

    public boolean isControl() {
        return type == CONTROL;
    }

    public Wire.Reader reader() {
        return new Wire.Reader(body);
    }

    /** The first body byte: the record kind of most services. */
    public int kind() {
        return body.length > 0 ? body[0] & 0xFF : -1;
    }

    public byte[] toBytes() {
        Wire.Writer w = new Wire.Writer();
        w.i32(type).i32(value).i32(0);
        if (type != CONTROL) {
            w.str8(tag);
        }
        return w.bytes(body).toByteArray();
    }

    public byte[] toFrame() {
        byte[] p = toBytes();
        return new Wire.Writer().i32(p.length).bytes(p).toByteArray();
    }

    public String toString() {
        return (type == CONTROL ? "ctl " + value : "svc " + type + "/" + kind() + (tag.length() > 0 ? " tag=" + tag : ""))
                + " (" + body.length + " B)";
    }
}
