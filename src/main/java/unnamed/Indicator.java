/*
 * Item in the screens' indicator row: supplies an icon and runs an action when picked.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface Indicator {
    
    Image getIcon();
    
    void invoke();
}
