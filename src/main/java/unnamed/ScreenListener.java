package unnamed;

import javax.microedition.lcdui.Image;

public interface ScreenListener extends NamedProvider {
   Object create(String name, String value, boolean required, Object data);

   void setValue(Object item, String value);

   void attach(Object item, Image icon, byte[] payload);

   Image getIcon(Object item);

   Image getSecondaryIcon(Object item);

   boolean isEnabled(Object item);

   void setEnabled(Object item, boolean enabled);

   void remove(Object item);

   void select(Object item);
}
