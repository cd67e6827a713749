/*
 * Reads and writes a resource record with IoUtil: url, an int stamp, the MIME type and,
 * optionally, a payload block, in that order. The payload block is either present or absent, so a
 * stream must be read with the same includePayload it was written with. Errors are logged rather
 * than thrown, which can leave fields partly filled.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class RssResource {
    public String url;
    public String mimeType;
    public byte[] payload;
    /**
     * Supplied by the caller and not serialised.
     */
    public byte index;
    private int stamp;

    public RssResource(InputStream reader, byte index, boolean includePayload) {
        this.index = index;
        readFrom(reader, includePayload);
    }

    private void readFrom(InputStream reader, boolean includePayload) {
        try {
            this.url = StringUtil.decode(IoUtil.readByteArray(reader));
            this.stamp = IoUtil.readInt(reader);
            this.mimeType = StringUtil.decode(IoUtil.readByteArray(reader));
            if (includePayload) {
                byte[] payload = IoUtil.readBlock(reader);
                // A null block is stored as an empty array.
                this.payload = (payload == null ? new byte[0] : payload);
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("RssResource.fromBytes: " + e);
        }
    }

    public final void writeTo(OutputStream writer, boolean includePayload) {
        try {
            IoUtil.writeByteArray(writer, StringUtil.encode(this.url));
            IoUtil.writeInt(writer, this.stamp);
            IoUtil.writeByteArray(writer, StringUtil.encode(this.mimeType));
            if (includePayload) {
                if (this.payload != null) {
                    IoUtil.writeBlock(writer, this.payload, 0, this.payload.length);
                } else {
                    IoUtil.writeBlock(writer, null);
                }
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("RssResource.toBytes: " + e);
        }
    }

    public final boolean isAudio() {
        // Case-insensitive test on the MIME type prefix.
        return StringUtil.nullToEmpty(this.mimeType).regionMatches(true, 0, "audio/", 0, "audio/".length());
    }

    public final boolean isImage() {
        return StringUtil.nullToEmpty(this.mimeType).regionMatches(true, 0, "image/", 0, "image/".length());
    }

    public final Image getImage() {
        // A non-image type or missing payload gives Images.placeholder.
        return isImage() && this.payload != null
            ? ImageLoader.decode(this.payload, 0, this.payload.length)
            : Images.placeholder;
    }
}
