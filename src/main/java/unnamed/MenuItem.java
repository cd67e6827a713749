package unnamed;

import javax.microedition.lcdui.Image;

public interface MenuItem {
    
    Image getIcon();
    
    void invoke();
}
