package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoadListener {
   
   public void onImageLoaded(byte[] uid, Image image);
}
