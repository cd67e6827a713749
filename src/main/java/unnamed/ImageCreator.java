package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public final class ImageCreator implements ImageDecoder
{
    public final Image decode(byte data[], int i, int j, ProgressListener progresslistener)
    {
        Image image;
        image = null;
        try
        {
            System.gc();
            ImageReader imagereader = new ImageReader();
            if(progresslistener != null)
                imagereader.listener = progresslistener;
            image = imagereader.read(new ByteArrayInputStream(data, i, j));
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
