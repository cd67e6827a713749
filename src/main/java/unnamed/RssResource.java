package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class RssResource {
    public String title;
    public String mimeType;
    public byte[] payload;
    public byte kind;
    private int stamp;

    public RssResource(InputStream reader, byte resKind, boolean isScreen) {
        this.kind = resKind;
        readFrom(reader, isScreen);
    }

    private void readFrom(InputStream reader, boolean isScreen) {
        try {
            this.title = StringUtil.decode(IoUtil.readByteArray(reader));
            this.stamp = IoUtil.readInt(reader);
            this.mimeType = StringUtil.decode(IoUtil.readByteArray(reader));
            if (isScreen) {
                byte[] payload = IoUtil.readBlock(reader);
                this.payload = (payload == null ? new byte[0] : payload);
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("RssResource.fromBytes: " + e);
        }
    }

    public final void writeTo(OutputStream writer, boolean isScreen) {
        try {
            IoUtil.writeByteArray(writer, StringUtil.encode(this.title));
            IoUtil.writeInt(writer, this.stamp);
            IoUtil.writeByteArray(writer, StringUtil.encode(this.mimeType));
            if (isScreen) {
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
        return StringUtil.nullToEmpty(this.mimeType).regionMatches(true, 0, "audio/", 0, "audio/".length());
    }

    public final boolean isImage() {
        return StringUtil.nullToEmpty(this.mimeType).regionMatches(true, 0, "image/", 0, "image/".length());
    }

    public final Image getImage() {
        return isImage() && this.payload != null
            ? ImageLoader.decode(this.payload, 0, this.payload.length)
            : Images.placeholder;
    }
}
