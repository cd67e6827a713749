package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader2 implements ImageDecoder {
	public final Image decode(byte data[],int offset,int totalBytes,ProgressListener listener) { return Images.icon; }		
}
