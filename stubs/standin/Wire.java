// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** The primitive encodings of the MORANGE wire: big-endian ints, str8, str16, blk32, gz flag. */
public final class Wire {

    private Wire() {
    }

    public static byte[] utf8(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String text(byte[] b) {
        if (b == null) {
            return "";
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UTF-8 bytes of s, cut at a character boundary so that they fit in max bytes. */
    public static byte[] utf8Fit(String s, int max) {
        byte[] b = utf8(s);
        if (b.length <= max) {
            return b;
        }
        int n = max;
        while (n > 0 && (b[n] & 0xC0) == 0x80) {
            n--;
        }
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }

    /** Reads like the client does: a read past the end yields 0 / empty. */
    public static final class Reader {
        private final byte[] buf;
        private int pos;
        private final int end;

        public Reader(byte[] buf) {
            this(buf, 0, buf == null ? 0 : buf.length);
        }

        public Reader(byte[] buf, int off, int len) {
            this.buf = buf;
            this.pos = off;
            this.end = off + len;
        }

        public int available() {
            return end - pos;
        }

        public int u8() {
            return pos < end ? buf[pos++] & 0xFF : 0;
        }

        public int u16() {
            return (u8() << 8) | u8();
        }

        public int i32() {
            return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
        }

        public long i64() {
            return ((long) i32() << 32) | (i32() & 0xFFFFFFFFL);
        }

        public byte[] bytes(int n) {
            if (n < 0) {
                n = 0;
            }
            if (n > available()) {
                n = available();
            }
            byte[] r = new byte[n];
            System.arraycopy(buf, pos, r, 0, n);
            pos += n;
            return r;
        }

        public byte[] str8Bytes() {
            return bytes(u8());
        }

        public String str8() {
            return text(str8Bytes());
        }

        public byte[] str16Bytes() {
            return bytes(u16());
        }

        public String str16() {
            return text(str16Bytes());
        }

        public byte[] blk32() {
            return bytes(i32());
        }

        public byte[] rest() {
            return bytes(available());
        }

        /** A gz section (u8 flag, then the rest): returns the plain rest; compressed data is returned as is. */
        public byte[] gz() {
            u8();
            return rest();
        }
    }

    /** Builds a body. Strings are UTF-8; a str8 is cut to 255 bytes (the client writes only the low length byte). */
    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer u8(int v) {
            out.write(v & 0xFF);
            return this;
        }

        public Writer u16(int v) {
            out.write((v >> 8) & 0xFF);
            out.write(v & 0xFF);
            return this;
        }

        public Writer i32(int v) {
            u16(v >>> 16);
            return u16(v & 0xFFFF);
        }

        public Writer i64(long v) {
            i32((int) (v >>> 32));
            return i32((int) v);
        }

        public Writer bytes(byte[] b) {
            if (b != null) {
                out.write(b, 0, b.length);
            }
            return this;
        }

        public Writer str8(byte[] b) {
            if (b == null) {
                b = new byte[0];
            }
            int n = Math.min(b.length, 255);
            out.write(n);
            out.write(b, 0, n);
            return this;
        }

        public Writer str8(String s) {
            return str8(utf8Fit(s, 255));
        }

        public Writer str16(byte[] b) {
            if (b == null) {
                b = new byte[0];
            }
            int n = Math.min(b.length, 65535);
            u16(n);
            out.write(b, 0, n);
            return this;
        }

        public Writer str16(String s) {
            return str16(utf8Fit(s, 65535));
        }

        public Writer blk32(byte[] b) {
            if (b == null) {
                b = new byte[0];
            }
            i32(b.length);
            return bytes(b);
        }

        /** The plain gz flag (0); whatever is written after it is the uncompressed rest. */
        public Writer gz0() {
            return u8(0);
        }

        public int size() {
            return out.size();
        }

        public byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
