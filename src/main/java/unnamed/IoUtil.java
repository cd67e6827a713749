/*
 * Static helpers for a binary stream format, for drawing and for small UI tasks. Length-prefixed
 * data comes in three widths, a one-byte, a two-byte or a four-byte big-endian length before the
 * bytes, and each writer has a matching reader. Streams may begin with a flag byte that says
 * whether the rest is compressed. The drawing helpers share the static scrollOffset and a gradient
 * image cache. A negative color argument means "skip this part".
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IoUtil
{
    /**
     * Appended to the timestamp in nextId so that two calls in the same millisecond still differ.
     */
    private static int counter = 0;
    /**
     * Maps the key "height color" to a gradient image; it is emptied once it holds 10 entries.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Animation offset used by drawTiledImage; only its remainder modulo the tile width matters.
     */
    public static int scrollOffset;

    /**
     * Edges are inclusive, so a point at exactly x+w or y+h counts as inside.
     */
    public static boolean contains(int sx, int sy, int x, int y, int w, int h)
    {
        if (sx >= x && sx <= x + w && sy >= y && sy <= y + h)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The result is the current millisecond digits followed by the counter digits, so consecutive
     * ids keep growing within one run.
     */
    public static String nextId()
    {
        counter++;
        String timeStr = String.valueOf(System.currentTimeMillis());
        StringBuffer cnt = new StringBuffer();
        cnt.append(timeStr);
        cnt.append(counter);
        return cnt.toString();
    }

    public static byte[] readAll(InputStream inp) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buf[] = new byte[512];
        int len = 0;
        // Stops when read returns 0 or -1, so a read that delivers no bytes also ends the copy.
        while ((len = inp.read(buf)) > 0)
            baos.write(buf, 0, len);
        return toByteArray(baos);
    }

    // The first byte tells whether the rest of the stream is compressed (non-zero) or plain (zero).
    public static byte[] readGzipBytes(InputStream is) throws IOException
    {
        byte[] data = null;
        // Reads the flag byte. Zero means the remaining available bytes are raw; anything else
        // means they go to GzipCodec.decompress.
        byte gzIndicator = (byte)is.read();
        if (gzIndicator == 0)
        {
            // Only as many bytes as available() reports are taken as the payload.
            data = new byte[is.available()];
            if (is.read(data,0,data.length) < data.length) throw new IOException("GZIPBytes: stream ended early");
        }
        else
        {
            int compressedLength = is.available();
            try
            {
                byte[] compressed = new byte[is.available()];
                is.read(compressed);
                data = GzipCodec.decompress(compressed);
                // Logs the compressed and decompressed sizes, and on failure logs the compressed
                // size before rethrowing.
                MORANGE.instance.log.logLine(compressedLength+"->"+data.length);
            }
            catch (IOException iex)
            {
                MORANGE.instance.log.logLine("GZIPBytes: "+compressedLength);
                throw iex;
            }
        }

        return data;
    }

    /**
     * Same flag-byte rule as readGzipBytes. A zero flag returns the original stream, now
     * positioned after the flag. Otherwise the whole payload is decompressed into memory and
     * wrapped in a ByteArrayInputStream.
     */
    public static InputStream gunzipStream(InputStream is) throws IOException
    {
        InputStream stream = null;
        byte[] data = null;
        byte gzIndicator = (byte)is.read();
        if (gzIndicator == 0) stream = is;
        else
        {
            int compressedLength = is.available();
            try
            {
                byte[] compressed = new byte[is.available()];
                is.read(compressed);
                data = GzipCodec.decompress(compressed);
                MORANGE.instance.log.logLine(compressedLength+"->"+data.length);
            }
            catch (IOException iex)
            {
                MORANGE.instance.log.logLine("GZIPStream: "+compressedLength);
                throw iex;
            }
            stream = new ByteArrayInputStream(data,0,data.length);
        }
        return stream;
    }

    public static byte[] readByteArray(InputStream is) throws IOException
    {
        byte[] data = null;
        // A one-byte length; both 0 and end of stream (-1) give null rather than an empty array.
        int len = is.read();
        if (len > 0)
        {
            data = new byte[len];
            is.read(data);
        }

        return data;
    }

    public static void writeByteArray(OutputStream os, byte[] data) throws IOException
    {
        if (data == null || data.length == 0)
        {
            os.write(0);
        }
        else
        {
            // Arrays longer than 255 are cut to their first 255 bytes, matching what readByteArray
            // can read back.
            int len = Math.min(data.length, 255); // the length takes one byte
            os.write(len);
            os.write(data, 0, len);
        }
    }

    /**
     * Skips one block written by writeBlock, reading its four-byte length first.
     */
    public static void skipBlock(InputStream is) throws IOException
    {
        int len = readInt(is);
        if (len > 0) is.skip(len);
    }

    public static byte[] readBlock(InputStream is) throws IOException
    {
        byte[] data = null;
        int len = readInt(is);
        // A length of zero or below gives null, and a length larger than available() throws before
        // allocating.
        if (len <= 0) return data;
        if (len > is.available()) throw new IOException("Block length " + len + " exceeds available data");
        data = new byte[len];
        is.read(data);
        return data;
    }

    public static void writeBlock(OutputStream os, byte[] data, int off, int len) throws IOException
    {
        // For a null or empty array, a zero length is written and len is ignored; otherwise
        // exactly len bytes from off are written.
        if (data == null || data.length == 0)
        {
            writeInt(os, 0);
        }
        else
        {
            writeInt(os, len);
            os.write(data,off,len);
        }
    }

    public static void writeBlock(OutputStream os, byte[] data) throws IOException
    {
        // A null array is passed on as length 0, which writeBlock turns into an empty block.
        writeBlock(os,data,0,data == null ? 0 : data.length);
    }

    public static byte[] readShortBlock(InputStream is) throws IOException
    {
        byte[] data = null;
        // The length is unsigned, 0 to 65535, so only 0 gives null.
        int len = readShort(is);
        if (len <= 0) return data;
        data = new byte[len];
        is.read(data);
        return data;
    }

    public static void writeShortBlock(OutputStream os, byte[] data) throws IOException
    {
        if (data == null || data.length == 0)
        {
            writeShort(os, 0);
        }
        else
        {
            // The length is written as two bytes, so an array longer than 65535 records only the
            // low 16 bits of its size while all its bytes are written.
            writeShort(os, data.length);
            os.write(data);
        }
    }

    /**
     * Big-endian decode of the first four bytes; for example {0,0,1,2} gives 258. Fewer than four
     * bytes, or null, gives 0.
     */
    public static int bytesToInt(byte[] data)
    {
        int v = 0;
        if (data == null || data.length < 4) return v;
        int v0 = data[0] & 0xFF;
        int v1 = data[1] & 0xFF;
        int v2 = data[2] & 0xFF;
        int v3 = data[3] & 0xFF;
        v = (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
        return v;
    }

    /**
     * Inverse of bytesToInt; -1 gives four 0xFF bytes.
     */
    public static byte[] intToBytes(int v)
    {
        byte[] data = new byte[4];
        data[0] = (byte)(0xFF & (v >> 24));
        data[1] = (byte)(0xFF & (v >> 16));
        data[2] = (byte)(0xFF & (v >> 8));
        data[3] = (byte)(0xFF & v);
        return data;
    }

    /**
     * Each byte is read only while available() is positive, and a missing byte stays 0. With just
     * one byte 0x01 available, the result is 0x01000000.
     */
    public static int readInt(InputStream is) throws IOException
    {
        int v0 = 0, v1 = 0, v2 = 0, v3 = 0;
        if (is.available() > 0) v0 = is.read() & 0xFF;
        if (is.available() > 0) v1 = is.read() & 0xFF;
        if (is.available() > 0) v2 = is.read() & 0xFF;
        if (is.available() > 0) v3 = is.read() & 0xFF;
        return (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
    }

    public static void writeInt(OutputStream os, int v) throws IOException
    {
        os.write((byte)(0xFF & (v >> 24)));
        os.write((byte)(0xFF & (v >> 16)));
        os.write((byte)(0xFF & (v >> 8)));
        os.write((byte)(0xFF & v));
    }

    /**
     * Eight-byte big-endian form of readInt, with the same zero-fill when data runs out.
     */
    public static long readLong(InputStream is) throws IOException
    {
        long v0 = 0l, v1 = 0l, v2 = 0l, v3 = 0l, v4 = 0l, v5 = 0l, v6 = 0l, v7 = 0l;
        long v = 0l;
        if (is.available() > 0) v0 = is.read() & 0xFF;
        if (is.available() > 0) v1 = is.read() & 0xFF;
        if (is.available() > 0) v2 = is.read() & 0xFF;
        if (is.available() > 0) v3 = is.read() & 0xFF;
        if (is.available() > 0) v4 = is.read() & 0xFF;
        if (is.available() > 0) v5 = is.read() & 0xFF;
        if (is.available() > 0) v6 = is.read() & 0xFF;
        if (is.available() > 0) v7 = is.read() & 0xFF;
        v = (v0 << 56) | (v1 << 48) | (v2 << 40) | (v3 << 32) | (v4 << 24) | (v5 << 16) | (v6 << 8) | v7;
        return v;
    }

    public static void writeLong(OutputStream os, long v) throws IOException
    {
        os.write((byte)(0xFFl & (v >> 56)));
        os.write((byte)(0xFFl & (v >> 48)));
        os.write((byte)(0xFFl & (v >> 40)));
        os.write((byte)(0xFFl & (v >> 32)));
        os.write((byte)(0xFFl & (v >> 24)));
        os.write((byte)(0xFFl & (v >> 16)));
        os.write((byte)(0xFFl & (v >> 8)));
        os.write((byte)(0xFFl & v));
    }

    /**
     * Big-endian unsigned decode of the first two bytes; {0x01,0x00} gives 256.
     */
    public static int bytesToShort(byte[] data)
    {
        int v = 0;
        if (data == null || data.length < 2) return v;
        int v0 = data[0] & 0xFF;
        int v1 = data[1] & 0xFF;
        v = (v0 << 8) | v1;
        return v;
    }
    

    /**
     * Returns 0 to 65535, and zero-fills missing bytes like readInt.
     */
    public static int readShort(InputStream is) throws IOException
    {
        int v0 = 0, v1 = 0;
        if (is.available() > 0) v0 = is.read() & 0xFF;
        if (is.available() > 0) v1 = is.read() & 0xFF;
        return (v0 << 8) | v1;
    }

    public static void writeShort(OutputStream os, int v) throws IOException
    {
        os.write((byte)(0xFF & (v >> 8)));
        os.write((byte)(0xFF & v));
    }

    /**
     * The format is a count byte, then for each entry a key byte and a short block. A null writer
     * still consumes the entries. End of stream reads as -1, so the loop does not run.
     */
    public static void readEntries(InputStream is, FieldSetter writer)  throws IOException
    {
        int len = is.read();
        for (int i=0;i<len;i++)
        {
            byte k = (byte)is.read();
            byte[] v = readShortBlock(is);
            if (writer != null) writer.setField(k, v);
        }
    }
    
    /**
     * Closes the buffer after copying it out.
     */
    public static byte[] toByteArray(ByteArrayOutputStream baos) throws IOException
    {
        byte[] data = baos.toByteArray();
        baos.close();
        return data;
    }

    public static int indexOf(Object[] objs, Object o)
    {
        if (objs == null) return -1;
        for (int i=0;i<objs.length;i++)
        {
            // Matches by identity first, so a null element matches a null argument; otherwise it
            // uses equals.
            if (objs[i] == o || (objs[i] != null && objs[i].equals(o))) return i;
        }
        return -1;
    }

    public static int unsignedByte(byte v)
    {
        // Maps -1 to 255 and -128 to 128; values 0 to 127 are unchanged.
        return (v < 0) ? 256+v : v;
    }

    /**
     * Only hints a garbage collection when needed is above free memory; needed is returned
     * unchanged.
     */
    public static int collectIfLowMemory(int needed)
    {
        if (needed > Runtime.getRuntime().freeMemory()) System.gc();
        return needed;
    }

    /**
     * The two known failure messages clear progress and show a translated error menu, then return
     * false. Any other non-null message returns true. Null returns false without showing anything.
     */
    public static boolean checkTransferResult(ServiceMessage result, BaseScreen screen)
    {
        if (result == ServiceMessage.outOfMemory)
        {
            screen.clearProgress();
            screen.addMenu(Lang.translate("Error"), Lang.translate("Could not generate data. Memory not enough."), 1);
            return false;
        }
        else if (result == ServiceMessage.transmissionFailed)
        {
            screen.clearProgress();
            screen.addMenu(Lang.translate("Error"), Lang.translate("Transmission failed. Please try again."), 1);
            return false;
        }
        else if (result != null)
        {
            return true;
        }
        return false;
    }

    public static Object safeGet(Object[] objs, int idx)
    {
        if (objs == null || idx < 0 || idx >= objs.length) return null;
        return objs[idx];
    }

    public static String getString(String[] arr, int idx)
    {
        // A null array, a bad index or a null element all pass null to StringUtil.nullToEmpty.
        return StringUtil.nullToEmpty((String)IoUtil.safeGet(arr,idx));
    }

    /**
     * For example (0,5) gives 5 and (3,5) gives 3.
     */
    public static int firstNonZero(int v1, int v2)
    {
        if (v1 == 0) return v2;
        else return v1;
    }

    /**
     * Always adds 1 after integer division, so 1 gives 1, 1023 gives 1 and 1024 gives 2. Zero and
     * negatives are returned unchanged.
     */
    public static int toKilobytes(int total)
    {
        if (total > 0) return (total / 1024) + 1;
        else return total;
    }

    /**
     * Draws one line per color, each one pixel further across. With reverse, line i is shifted
     * back by colors.length - i; with 3 colors the shifts are -3, -2 and -1.
     */
    public static void drawLineSeries(Graphics gg, int[] colors, int startX, int startY, int samples, boolean vertical, boolean reverse)
    {
        for (int i=0;i<colors.length;i++)
        {
            gg.setColor(colors[i]);
            int delta = reverse ? i - colors.length : 0;
            if (vertical) gg.drawLine(startX+i, startY+delta, startX+i, startY+samples+delta);
            else gg.drawLine(startX+delta, startY+i, startX+samples+delta, startY+i);
        }
    }

    public static void drawTiledBar(Graphics gg, int x, int y, int length, int height, int color)
    {
        String cacheKey = new StringBuffer().append(height).append(" ").append(color).toString();
        Image im = (Image)imageCache.get(cacheKey);
        // Rebuilds when nothing is cached for the key or the cached image is narrower than length.
        // A wider cached image is reused as is.
        if (im == null || im.getWidth() < length)
        {
            if (imageCache.size() >= 10) imageCache.clear();
            im = createGradient(color, height, length);
            imageCache.put(cacheKey, im);
        }
        int clipX = gg.getClipX();
        int clipY = gg.getClipY();
        int clipWidth = gg.getClipWidth();
        int clipHeight = gg.getClipHeight();
        // Limits the clip width using the translation, x and length so that a wider cached image
        // is cut off. The saved clip is restored right after drawing.
        gg.setClip(clipX, clipY, gg.getTranslateX() + x + length, clipHeight);
        gg.drawImage(im, x, y, 0);
        gg.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds a one-pixel-wide column of h pixels, then stamps it w times into a mutable image. An
     * immutable copy of that image is returned. If w or h is not positive, Images.emptyImage is
     * returned.
     */
    private static Image createGradient(int c0, int h, int w)
    {
        Image blank = Images.emptyImage;
        if (w > 0 && h > 0)
        {
            int[] rgb = new int[1 * h];
            // Darkening per row. For h=10 the step is -6, so row 9 is offset by -54. For h above
            // 62, integer division gives 0, so -1 is used instead.
            int step = -62/h;
            if (step == 0) step = -1;
            for (int i = 0; i < rgb.length; i++)
            {
                int v = i*step;
                if (c0 >= 0)
                {
                    int r = (c0 & 0x00FF0000) >> 16;
                    int g = (c0 & 0x0000FF00) >> 8;
                    int b = (c0 & 0x000000FF);
                    rgb[i] = blendColor(v, r, g, b);
                }
                else
                {
                    // A negative base color builds every channel from v alone instead of from c0.
                    rgb[i] = v + (v << 8) + (v << 16);
                }
            }

            Image back = Image.createRGBImage(rgb, 1, h, false);
            blank = Image.createImage(w, h);
            Graphics gg = blank.getGraphics();
            for (int j = 0; j < w; j++) gg.drawImage(back, j, 0, 0);
            blank = Image.createImage(blank);
        }
        return blank;
    }

    /**
     * Adds mod to each channel and keeps only the low 8 bits, so a channel that goes below 0 wraps
     * around rather than clamping.
     */
    private static int blendColor(int mod, int r, int g, int b)
    {
        r = ((r + mod) & 0xFF) << 16;
        g = ((g + mod) & 0xFF) << 8;
        b = (b + mod) & 0xFF;
        return r + g + b;
    }

    public static void drawFrame(Graphics gg, int startX, int startY, int length, int height, int baseColor, int borderColor, int altBorderColor, int highlightColor)
    {
        if (baseColor >= 0)
        {
            gg.setColor(baseColor);
            gg.fillRect(startX, startY, length, height);
        }
        if (borderColor >= 0)
        {
            gg.setColor(borderColor);
            // The border lies one pixel outside the filled area. altBorderColor is used only when
            // borderColor is negative.
            gg.drawRect(startX-1, startY-1, length+2, height+2);
        }
        else if (altBorderColor >= 0)
        {
            gg.setColor(altBorderColor);
            gg.drawRect(startX-1, startY-1, length+2, height+2);
        }
        if (highlightColor >= 0)
        {
            gg.setColor(highlightColor);
            // The highlight runs along the top and left edges, inside the border.
            gg.drawLine(startX, startY, startX + length, startY);
            gg.drawLine(startX, startY, startX, startY + height);
        }
    }

    public static void drawBevelBox(Graphics gg, int startX, int startY, int length, int height, int baseColor, int borderColor, int[] colors)
    {
        // The bevel depth equals the number of colors, with one line per color.
        int bw = colors.length;
        if (baseColor >= 0)
        {
            gg.setColor(baseColor);
            gg.fillRect(startX, startY, length, height);
        }
        if (borderColor >= 0)
        {
            gg.setColor(borderColor);
            gg.drawRect(startX, startY, length, height);
        }
        // The reversed series fill the bw pixels just left of the right edge and just above the
        // bottom edge. They start bw pixels down or across, which leaves the corner to the lines
        // themselves.
        drawLineSeries(gg, colors, startX + length, startY + bw, height, true, true);
        drawLineSeries(gg, colors, startX + bw, startY + height, length, false, true);
    }

    public static void drawBox(Graphics gg, int startX, int startY, int length, int height, int baseColor, int borderColor, int highlightColor, int shadowColor)
    {
        if (baseColor >= 0)
        {
            gg.setColor(baseColor);
            gg.fillRect(startX, startY, length, height);
        }
        if (borderColor >= 0)
        {
            gg.setColor(borderColor);
            gg.drawRect(startX-1, startY-1, length+2, height+2);
        }
        if (highlightColor >= 0)
        {
            gg.setColor(highlightColor);
            gg.drawLine(startX, startY, startX + length, startY);
            gg.drawLine(startX, startY, startX, startY + height);
        }
        if (shadowColor >= 0)
        {
            gg.setColor(shadowColor);
            // The shadow mirrors the highlight along the bottom and right edges.
            gg.drawLine(startX, startY+height, startX + length, startY + height);
            gg.drawLine(startX+length, startY, startX + length, startY + height);
        }
    }

    public static boolean arraysEqual(byte[] v0, byte[] v1)
    {
        // Two nulls are equal; one null and one array are not.
        if (v0 == null || v1 == null)
        {
            if (v0 == v1) return true;
            return false;
        }
        if (v0.length != v1.length) return false;
        for (int i=0;i<v0.length;i++)
        {
            if (v0[i] != v1[i]) return false;
        }
        return true;
    }

    /**
     * Only shrinks, keeping the aspect ratio; a 200x150 image at w=100 becomes 100x75. Any
     * Throwable, such as running out of memory, returns the original image.
     */
    public static final Image resizeImage(Image im, int w)
    {
        if (im.getWidth() <= w) return im;
        try
        {
            int inw = im.getWidth();
            int inh = im.getHeight();
            if (inw <= w) return im;
            int outw = w;
            int outh = (outw * inh) / inw;
            Image widthScaled = Image.createImage(outw, inh);
            Graphics g = widthScaled.getGraphics();
            for (int x0 = 0; x0 < outw; x0++)
            {
                g.setClip(x0, 0, 1, inh);
                // The clip is one column wide, and the image is shifted so that source column
                // x0*inw/outw lands on x0. For inw=200 and outw=100, x0=10 takes source column 20
                // with dx=-10.
                int dx = x0 - (x0 * inw) / outw;
                g.drawImage(im, dx, 0, Graphics.LEFT | Graphics.TOP);
            }
            Image scaled = Image.createImage(outw, outh);
            g = scaled.getGraphics();
            for (int y0 = 0; y0 < outh; y0++)
            {
                g.setClip(0, y0, outw, 1);
                // Same nearest-neighbour trick on rows, applied to the width-scaled image.
                int dy = y0 - (y0 * inh) / outh;
                g.drawImage(widthScaled, 0, dy, Graphics.LEFT | Graphics.TOP);
            }

            // Returns an immutable copy of the mutable scaled image.
            return Image.createImage(scaled);
        }
        catch (Throwable _ex)
        {
            return im;
        }
    }

    public static void showInfo(BaseScreen screen, String text, boolean waitUntilClosed)
    {
        showInfo(screen,text,waitUntilClosed,1);
    }
    /**
     * waitLevel is passed through to addMenu. When waitUntilClosed is true, the calling thread
     * polls every 100 ms until something else sets screen.menu to null.
     */
    public static void showInfo(BaseScreen screen, String text, boolean waitUntilClosed, int waitLevel)
    {
        screen.clearProgress();
        screen.addMenu(Lang.translate("Information"), text, waitLevel);
        if (waitUntilClosed)
        {
            // Block until the message has been dismissed.
            while (screen.menu != null)
            {
                try
                {
                    Thread.sleep(100l);
                }
                catch (Exception _ex)
                {
                }
            }
        }
    }

    public static void drawTiledImage(Graphics gg, int startX, int startY, int startWidth, Image base, int height, int current, int total)
    {
        int length = base.getWidth();
        // reps is the number of whole tiles in startWidth; any remainder is not counted.
        int reps = startWidth / length;
        int clipX = gg.getClipX();
        int clipY = gg.getClipY();
        int clipWidth = gg.getClipWidth();
        int clipHeight = gg.getClipHeight();
        // When current is positive, the visible width is that fraction of the tiled width. With
        // tile 10, reps 5, current 3 and total 6, it is 25.
        int visibleWidth = (current > 0) ? (length*reps*current) / total : (length*reps);
        gg.setClip(startX, startY, visibleWidth, height);
        // Draws reps+2 tiles starting one tile to the left, so the scroll offset never leaves a
        // gap. The offset moves left while current is positive and right otherwise.
        for (int r=-1;r<=reps;r++) gg.drawImage(base, startX + (r*length) + ((scrollOffset%length)*(current > 0 ? -1 : 1)), startY, 0);
        gg.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the canvas's current screen only when o is a ScreenCanvas whose screen is a
     * SmartView; otherwise it returns null.
     */
    public static SmartView asSmartView(Object o)
    {
        if (o instanceof ScreenCanvas)
        {
            BaseScreen bs = ((ScreenCanvas)o).currentScreen;
            if (bs instanceof SmartView) return (SmartView)bs;
        }

        return null;
    }
}
