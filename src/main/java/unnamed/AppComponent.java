/*
 * Contract for a pluggable application module: it reports its icon, title and state flags, manages
 * the rows it displays, and reacts to connection changes and loading from its store.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public interface AppComponent {
   boolean isSelectable();

   Image getAppIcon();

   String getBaseTitle();

   void show();

   void onItemAction(TextRow item);

   void refreshRows();

   void setRows(Vector items);

   boolean hasContent();

   boolean needsAttention();

   boolean isLoading();

   void openUserStores(String userName);

   void onConnected();

   void loadFromStore();

   void onDisconnected();
}
