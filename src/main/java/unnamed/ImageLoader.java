package unnamed;

import javax.microedition.lcdui.Image;

// Decodes image bytes: directly, or with progress reporting when a listener is given;
// data that cannot be decoded gives the generic image icon.
public final class ImageLoader {
    /**
     * Held as static singletons and shared by every call, so decoder instances keep no per-call
     * state between calls.
     */
    private static final ImageDecoder direct = new DirectImageDecoder();
    private static final ImageDecoder progressive = new ImageCreator();
    private static final ImageDecoder undecodable = new FallbackImageDecoder();

    public static Image decode(byte[] data, int offset, int length) {
        return decode(data, offset, length, null);
    }

    public static Image decode(byte[] data, int offset, int length, ProgressListener listener) {
        try {
            // A null listener selects the direct decoder; any listener, even a no-op one, selects
            // the progress-reporting decoder.
            return (listener == null ? direct : progressive).decode(data, offset, length, listener);
        } catch (Exception e) {
            // Any exception from either decoder is swallowed and the same arguments are passed to
            // the fallback decoder.
            return undecodable.decode(data, offset, length, listener);
        }
    }
}
