package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageProvider extends NamedProvider
{

    public abstract void addListener(FileChooserListener callback);

    public abstract void showMessage(String title, String text, int type);

    public abstract void showAlert(String title, String text, int type);

    public abstract Image loadImage(String name);
}
