/*
 * Wraps the stream in a ProgressInputStream that reports to listener, reads it into one array and
 * decodes that array as an Image.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads a whole image stream, reporting 0..100 % to the listener, and decodes it.
public final class ImageReader {
    public ProgressListener listener;

    public ImageReader() {
    }

    public final Image read(InputStream in) throws IOException {
        ProgressInputStream stream = new ProgressInputStream(in);
        stream.listener = this.listener;
        // The total size comes from available() on the source stream, and one read call is made
        // for it.
        stream.totalLength = stream.remaining = in.available();
        byte[] data = new byte[stream.remaining];
        stream.read(data, 0, data.length);
        return Image.createImage(data, 0, data.length);
    }
}
