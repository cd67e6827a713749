/*
 * Decoder that ignores its input and always returns the generic image icon.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FallbackImageDecoder implements ImageDecoder {
	public final Image decode(byte data[],int offset,int totalBytes,ProgressListener listener) { return Images.imageIcon; }		
}
