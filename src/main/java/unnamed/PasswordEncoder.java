/*
 * encode pads the bytes, runs 64 steps per 64-byte block over the four state words and writes them
 * out little-endian; the sine table K is filled once when the class loads.
 */
package unnamed;

// MD5 (RFC 1321) digest of the password bytes; CLDC has no MessageDigest.
public final class PasswordEncoder {
    private static final int[] SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // K[i] is the integer part of |sin(i+1)| times 2^32; casting through long keeps values
            // above Integer.MAX_VALUE as their low 32 bits instead of saturating.
            K[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public PasswordEncoder() {
    }

    public static byte[] encode(String password) {
        // getBytes() uses the platform default encoding, so a non-ASCII password hashes
        // differently under different defaults.
        byte[] msg = password.getBytes();
        // Leaves room for the message, the 0x80 byte and the 8-byte length in whole 64-byte
        // blocks: 55 bytes fit one block, and 56 need two.
        int blocks = (msg.length + 8) / 64 + 1;
        byte[] padded = new byte[blocks * 64];
        System.arraycopy(msg, 0, padded, 0, msg.length);
        padded[msg.length] = (byte) 0x80;
        long bitLen = (long) msg.length * 8;
        // The bit length fills the last 8 bytes, least significant byte first; message words below
        // are little-endian too.
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 8 + i] = (byte) (bitLen >>> (8 * i));
        }
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int[] m = new int[16];
        for (int blk = 0; blk < blocks; blk++) {
            for (int j = 0; j < 16; j++) {
                int p = blk * 64 + j * 4;
                m[j] = (padded[p] & 0xff) | (padded[p + 1] & 0xff) << 8
                        | (padded[p + 2] & 0xff) << 16 | (padded[p + 3] & 0xff) << 24;
            }
            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            for (int i = 0; i < 64; i++) {
                int f;
                int g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                // Rotations repeat every four steps within each group of 16, so step 21 uses
                // SHIFT[4 + 1] = 9.
                int s = SHIFT[(i >> 4) * 4 + (i & 3)];
                int t = a + f + K[i] + m[g];
                a = d;
                d = c;
                c = b;
                b = b + (t << s | t >>> (32 - s));
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        // The digest is a0, b0, c0, d0 in turn, each with its low byte first.
        byte[] digest = new byte[16];
        int[] h = {a0, b0, c0, d0};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                digest[i * 4 + j] = (byte) (h[i] >>> (8 * j));
            }
        }
        return digest;
    }
}
