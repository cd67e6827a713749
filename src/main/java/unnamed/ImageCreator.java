/*
 * Decodes an image from a byte range with ImageReader, forwarding progress to the listener when
 * one is given. Any exception is logged and, like a null result, replaced by Images.emptyImage, so
 * the method returns a non-null image.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class ImageCreator implements ImageDecoder
{
    public final Image decode(byte data[], int offset, int length, ProgressListener listener)
    {
        Image image;
        image = null;
        try
        {
            // Requests garbage collection before allocating the decoder and image.
            System.gc();
            ImageReader imagereader = new ImageReader();
            if(listener != null)
                imagereader.listener = listener;
            image = imagereader.read(new ByteArrayInputStream(data, offset, length));
        }
        catch(Exception exception)
        {
            MORANGE.instance.log.logLine("ImageCreator: ".concat(String.valueOf(exception)));
        }
        if(image == null)
            image = Images.emptyImage;
        return image;
    }
}
