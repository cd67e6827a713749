package unnamed;

import javax.microedition.lcdui.Image;

public interface ScreenListener extends NamedProvider {
   Object create(String name, String value, boolean required, Object data);

   void appendText(Object item, String value);

   void appendImage(Object item, Image icon, byte[] payload);

   Image getImageOf(Object item);

   Image getThumbnail(Object item);

   boolean hasNew(Object item);

   void setVerified(Object item, boolean enabled);

   void open(Object item);

   void show(Object item);
}
