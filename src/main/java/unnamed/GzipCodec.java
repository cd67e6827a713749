/*
 * Unpacks a GZIP byte array: decompress checks the magic bytes and method, skips the optional
 * header fields, then runs inflate on one instance that starts at the first DEFLATE byte. inflate
 * reads blocks until one is marked last, and compressed blocks use build and decode inside codes.
 * Every bit comes through bits and every output byte goes through put into a growing buffer; back
 * references read that same buffer, so the output written so far is the window.
 */
package unnamed;

import java.io.IOException;

// GZIP (RFC 1952) decoder with a small DEFLATE (RFC 1951) inflater; CLDC has no java.util.zip.
public final class GzipCodec {
    /**
     * Indexed by length symbol minus 257: the length is the base plus LENGTH_EXTRA extra bits, so
     * symbol 265 gives 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Same scheme for distances: code 4 is base 5 plus one extra bit, so 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Order in which a dynamic header sends the 3-bit code-length-code lengths; any that are not
     * sent stay 0.
     */
    private static final int[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final byte[] in;
    private int pos;
    /**
     * Input bits not yet consumed, next bit lowest; bitCount says how many are valid.
     */
    private int bitBuf;
    private int bitCount;
    private byte[] out;
    private int outLen;

    private GzipCodec(byte[] in, int pos) {
        this.in = in;
        this.pos = pos;
        this.out = new byte[Math.max(256, in.length * 4)];
    }

    public static byte[] decompress(byte[] data) throws IOException {
        // 18 bytes is the 10-byte header plus the 8-byte trailer; method byte 8 is deflate.
        if (data.length < 18 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b || data[2] != 8) {
            throw new IOException("Not in GZIP format");
        }
        int flags = data[3] & 0xff;
        int p = 10;
        // FEXTRA: skip a little-endian two-byte length plus that many bytes. FNAME and FCOMMENT
        // below are zero-terminated, and FHCRC is two bytes.
        if ((flags & 4) != 0) {
            p += 2 + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {
            while (data[p++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (data[p++] != 0) {
            }
        }
        if ((flags & 2) != 0) {
            p += 2;
        }
        GzipCodec inflater = new GzipCodec(data, p);
        inflater.inflate();
        byte[] result = new byte[inflater.outLen];
        System.arraycopy(inflater.out, 0, result, 0, inflater.outLen);
        return result;
    }

    /**
     * Loads whole bytes until n bits are buffered, then returns the low n. n is at most 13 in this
     * class, so at most 20 bits are ever buffered. n = 0 returns 0 without reading.
     */
    private int bits(int n) throws IOException {
        while (bitCount < n) {
            if (pos >= in.length) {
                throw new IOException("Unexpected end of GZIP data");
            }
            bitBuf |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int v = bitBuf & ((1 << n) - 1);
        bitBuf >>>= n;
        bitCount -= n;
        return v;
    }

    private void put(int b) {
        if (outLen == out.length) {
            byte[] bigger = new byte[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, outLen);
            out = bigger;
        }
        out[outLen++] = (byte) b;
    }

    private void inflate() throws IOException {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // Stored block: dropping the buffered bits (at most 7, all from the last byte
                // read) moves reading to the next byte boundary; then LEN and NLEN are skipped and
                // LEN raw bytes are copied.
                bitBuf = 0;
                bitCount = 0;
                if (pos + 4 > in.length) {
                    throw new IOException("Unexpected end of GZIP data");
                }
                int len = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
                pos += 4;
                if (pos + len > in.length) {
                    throw new IOException("Unexpected end of GZIP data");
                }
                for (int i = 0; i < len; i++) {
                    put(in[pos++]);
                }
            } else if (type == 1) {
                short[][] lit = new short[2][];
                short[][] dist = new short[2][];
                byte[] lengths = new byte[288 + 30];
                // Fixed code: literals 0-143 get 8 bits, 144-255 get 9, 256-279 get 7 and 280-287
                // get 8; all distance codes get 5.
                for (int i = 0; i < 288; i++) {
                    lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
                }
                for (int i = 0; i < 30; i++) {
                    lengths[288 + i] = 5;
                }
                build(lit, lengths, 0, 288);
                build(dist, lengths, 288, 30);
                codes(lit, dist);
            } else if (type == 2) {
                int nlen = bits(5) + 257;
                int ndist = bits(5) + 1;
                int ncode = bits(4) + 4;
                // 320 covers at most 288 + 32 lengths. Slots 0-18 first hold the code-length-code
                // lengths, which build copies before they are overwritten.
                byte[] lengths = new byte[320];
                for (int i = 0; i < ncode; i++) {
                    lengths[CLEN_ORDER[i]] = (byte) bits(3);
                }
                short[][] clen = new short[2][];
                build(clen, lengths, 0, 19);
                int i = 0;
                while (i < nlen + ndist) {
                    int sym = decode(clen);
                    // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros and 18 writes
                    // 11-138 zeros; a run may cross into the distance lengths but not past their
                    // end.
                    if (sym < 16) {
                        lengths[i++] = (byte) sym;
                        continue;
                    }
                    int prev = 0;
                    int rep;
                    if (sym == 16) {
                        if (i == 0) {
                            throw new IOException("Bad GZIP code lengths");
                        }
                        prev = lengths[i - 1];
                        rep = 3 + bits(2);
                    } else if (sym == 17) {
                        rep = 3 + bits(3);
                    } else {
                        rep = 11 + bits(7);
                    }
                    if (i + rep > nlen + ndist) {
                        throw new IOException("Bad GZIP code lengths");
                    }
                    while (rep-- > 0) {
                        lengths[i++] = (byte) prev;
                    }
                }
                short[][] lit = new short[2][];
                short[][] dist = new short[2][];
                build(lit, lengths, 0, nlen);
                build(dist, lengths, nlen, ndist);
                codes(lit, dist);
            } else {
                throw new IOException("Bad GZIP block type");
            }
        } while (last == 0);
    }

    // table[0] = count of codes per length (0..15), table[1] = symbols ordered by code
    private static void build(short[][] table, byte[] lengths, int off, int n) {
        short[] count = new short[16];
        short[] symbol = new short[n];
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        short[] offs = new short[16];
        // offs[len] becomes the index in symbol where codes of that length start, which is the
        // count of used shorter codes; length-0 entries go to count[0] and are never placed.
        for (int len = 1; len < 15; len++) {
            offs[len + 1] = (short) (offs[len] + count[len]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[offs[lengths[off + i]]++] = (short) i;
            }
        }
        table[0] = count;
        table[1] = symbol;
    }

    /**
     * Reads a code bit by bit, most significant bit first; first is the first code of the current
     * length and index is the number of shorter symbols. Lengths A=1, B=2, C=2 give the codes 0,
     * 10 and 11. Bits 1,0 fail at length 1 (1 is not below 0+1), then code 2 is below 2+2, giving
     * symbol[1+0] = B.
     */
    private int decode(short[][] table) throws IOException {
        short[] count = table[0];
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return table[1][index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("Bad GZIP code");
    }

    private void codes(short[][] lit, short[][] dist) throws IOException {
        while (true) {
            int sym = decode(lit);
            if (sym < 256) {
                put(sym);
            } else if (sym == 256) {
                return;
            } else {
                // Symbols 257-285 become indexes 0-28; 286 and 287 are rejected.
                sym -= 257;
                if (sym >= 29) {
                    throw new IOException("Bad GZIP length");
                }
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(dist);
                if (d >= 30) {
                    throw new IOException("Bad GZIP distance");
                }
                int distance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                // A distance may reach back across earlier blocks, but not before the first output
                // byte.
                if (distance > outLen) {
                    throw new IOException("Bad GZIP distance");
                }
                // Copying byte by byte lets a match overlap itself: distance 1 with length 5
                // repeats the last byte five times.
                while (len-- > 0) {
                    put(out[outLen - distance]);
                }
            }
        }
    }
}
