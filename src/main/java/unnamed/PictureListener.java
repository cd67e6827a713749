/*
 * Notified when a picture is taken, with its bytes and an Image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface PictureListener {
   
   public void onPictureTaken(byte[] data, Image image);
}
