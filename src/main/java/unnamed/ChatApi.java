/*
 * Chat provider contract: sessions are opaque objects created with a name, value and online state;
 * they then receive text or images and report status icons, badges and unread state.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ChatApi extends NamedProvider {
   Object createSession(String name, String value, boolean online, Object tag);

   void appendText(Object session, String text);

   void appendImage(Object session, Image icon, byte[] payload);

   Image getStatusIcon(Object session);

   Image getBadge(Object session);

   boolean hasNew(Object session);

   void setOnline(Object session, boolean online);

   void open(Object session);

   void startChat(Object session);
}
