package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The streams that read packets and the record stores that keep each list's items. */
public class StorageTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.startToWelcome();
    }

    /** A packet of the announced length (4 bytes, big-endian) whose stream hands out at most two bytes a read. */
    static ProgressInputStream packet(int announced, byte[] body) throws IOException {
        byte[] b = new byte[4 + body.length];
        b[3] = (byte) announced;
        System.arraycopy(body, 0, b, 4, body.length);
        ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(b) {
            public synchronized int read(byte[] buf, int off, int len) {
                return super.read(buf, off, Math.min(len, 2));
            }
        });
        in.readLength();
        return in;
    }

    @Test(timeout = 10000)
    public void aPacketCutShortEndsTheRead() throws Exception {
        ProgressInputStream in = packet(10, new byte[] {1, 2, 3, 4, 5});
        assertEquals(5, in.read(new byte[10]));
        assertEquals(0, in.available());
    }

    @Test(timeout = 10000)
    public void aPlainPayloadCutShortIsAnError() throws Exception {
        try {
            IoUtil.readGzipBytes(packet(10, new byte[] {0, 'a', 'b', 'c'}));
            fail("a payload cut short was read as complete");
        } catch (IOException e) {
        }
    }

    @Test
    public void skipTellsTheBytesSkipped() throws Exception {
        ProgressInputStream in = packet(6, new byte[] {1, 2, 3, 4, 5, 6});
        assertEquals(4, in.skip(4));
        assertEquals(2, in.available());
        assertEquals(5, in.read());
    }
}
