/*
 * Tests length-prefixed reads through ProgressInputStream and IoUtil, and the record stores behind
 * DualRecordStore and RecordStoreWrapper, inside the running emulator. The MIDlet is started once
 * for the class, so the emulator's record store manager and Harness.common exist. packet builds
 * short, slow streams for the read tests. FullStores briefly replaces the record store manager, so
 * that one store can report no free space; the original manager is always put back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The streams that read packets and the record stores that keep each list's items. */
public class StorageTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.startToWelcome();
    }

    /** A packet of the announced length (4 bytes, big-endian) whose stream hands out at most two bytes a read. */
    static ProgressInputStream packet(int announced, byte[] body) throws IOException {
        // Only the last of the four header bytes is set, so lengths above 255 cannot be announced
        // this way.
        byte[] b = new byte[4 + body.length];
        b[3] = (byte) announced;
        System.arraycopy(body, 0, b, 4, body.length);
        // Each read returns at most two bytes, which forces callers to loop until their buffer is
        // filled.
        ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(b) {
            public synchronized int read(byte[] buf, int off, int len) {
                return super.read(buf, off, Math.min(len, 2));
            }
        });
        // Consumes the four-byte header, so the stream starts at the body.
        in.readLength();
        return in;
    }

    @Test(timeout = 10000)
    public void aPacketCutShortEndsTheRead() throws Exception {
        // The header announces 10 bytes but only 5 follow: the read must return those 5, and
        // available must report 0 instead of waiting for the rest.
        ProgressInputStream in = packet(10, new byte[] {1, 2, 3, 4, 5});
        assertEquals(5, in.read(new byte[10]));
        assertEquals(0, in.available());
    }

    @Test(timeout = 10000)
    public void aPlainPayloadCutShortIsAnError() throws Exception {
        try {
            // The header announces 10 bytes but only 4 follow; readGzipBytes must throw
            // IOException rather than return the partial payload.
            IoUtil.readGzipBytes(packet(10, new byte[] {0, 'a', 'b', 'c'}));
            fail("a payload cut short was read as complete");
        } catch (IOException e) {
        }
    }

    @Test
    public void skipTellsTheBytesSkipped() throws Exception {
        ProgressInputStream in = packet(6, new byte[] {1, 2, 3, 4, 5, 6});
        // Of 6 bytes, skipping 4 leaves 2, and the next read returns the fifth byte, 5.
        assertEquals(4, in.skip(4));
        assertEquals(2, in.available());
        assertEquals(5, in.read());
    }

    /** The emulator's record stores; those named "Full..." are its own and find no space for the next writes. */
    static class FullStores extends MemoryRecordStoreManager {
        /**
         * Read when the object is built, before it is installed, so it holds the manager to
         * delegate to and to restore.
         */
        final MemoryRecordStoreManager original = (MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager();
        int full;

        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
            // Names without the "Full" prefix go to the original manager, so other stores are
            // untouched.
            return name.startsWith("Full") ? super.openRecordStore(name, create) : original.openRecordStore(name, create);
        }

        public int getSizeAvailable(RecordStoreImpl store) {
            // The comparison uses the value before the decrement: with full = 1 exactly the next
            // size check reports 0 free, and later checks go to the parent.
            return full-- > 0 ? 0 : super.getSizeAvailable(store);
        }
    }

    @Test
    public void anItemStoredAgainWhenTheStoreIsFullKeepsItsNewData() throws Exception {
        FullStores stores = new FullStores();
        Harness.common.setRecordStoreManager(stores);
        try {
            DualRecordStore s = new DualRecordStore("Full", "alice");
            Friend f = new Friend(-1);
            f.setString((byte) 0, "Ann");
            s.addRecord(f, null);
            int oldDataRecordId = f.getDataRecordId();
            stores.full = 1; // the update of the data record finds the store full
            s.updateRecord(f, null);
            // When the store is full, the update is expected to write the data into a new record.
            assertTrue(f.getDataRecordId() != oldDataRecordId);
            // A fresh Friend loaded by the header id shows that the stored header now points at
            // the new data record.
            Friend stored = new Friend(f.getHeaderRecordId());
            s.loadRecordHeader(stored);
            assertEquals(f.getDataRecordId(), stored.getDataRecordId());
        } finally {
            Harness.common.setRecordStoreManager(stores.original);
        }
    }

    @Test(timeout = 10000)
    public void deletingAStoreClosedElsewhereEnds() throws Exception {
        RecordStoreWrapper w = new RecordStoreWrapper("ClosedElsewhere");
        assertTrue(w.ensureOpen());
        // The store is opened and closed through a second handle while w still holds it open;
        // deleteStore must still finish within the timeout and leave w closed.
        RecordStore.openRecordStore("ClosedElsewhere", true).closeRecordStore(); // the same store, through another handle
        w.deleteStore();
        assertFalse(w.isOpen());
    }
}
