package unnamed;

import java.io.IOException;
import java.io.OutputStream;

// =============================================================================
/**
 * Write raw byte content to an output stream
 */
public final class ByteContent implements Writable {
    //source data to be written
    private byte[] data;
    
    //=========================================================================
    public ByteContent(byte[] data) {
        // The array is kept by reference, so changes the caller makes before writeTo show up in
        // the output.
        this.data = data;
    }
    
    //=========================================================================
    public final void writeTo(OutputStream output) throws IOException {
        // Writes the whole array in one call; the stream is neither flushed nor closed here, so
        // the caller keeps that duty.
        output.write(data);
    }

}
