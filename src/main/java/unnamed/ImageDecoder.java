package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Specification of an image decoding component.
 */
public interface ImageDecoder {
    /**
     * Decodes a frame.
     * @param bytes source data.
     * @param startPos where the bytes start within <code>bytes</code>.
     * @param length number of bytes to decode.
     * @param listener listener for progress changes.
     * @return the resulting frame.
     */
    public Image decode(byte[] bytes, int startPos, int length, ProgressListener listener);
}
