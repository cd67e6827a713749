/*
 * Decodes image bytes directly with Image.createImage and ignores the progress listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DirectImageDecoder implements ImageDecoder {

    public final Image decode(byte[] data, int offset, int length, ProgressListener listener) {
        return Image.createImage(data, offset, length);
    }
}
