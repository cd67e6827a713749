package unnamed;

import javax.microedition.lcdui.Image;

public final class FilesHandler
  implements ImageProvider
{
  public static FilesHandler instance;

  public FilesHandler()
  {
    ServiceRegistry.register(this);
  }

  public static void dispose()
  {
    ServiceRegistry.unregister(instance);
    instance = null;
  }

  public static void init()
  {
    if (instance != null)
      return;
    instance = new FilesHandler();
  }

  public final String getName()
  {
    return "FilesInterface";
  }

  public final void addListener(FileChooserListener target)
  {
    FileBrowser2 browser = FileBrowser2.getInstance();
    browser.setChooser(target);
  }

  private static FileItem buildFileItem(String fileId, String displayName, int sizeBytes) {
    FileItem fileItem = new FileItem();
    fileItem.setString((byte) 2, ".");
    fileItem.setString((byte) 0, fileId);
    fileItem.setText(displayName);
    fileItem.setInt((byte) 0, sizeBytes);
    return fileItem;
  }

  public final void showMessage(String fileId, String displayName, int sizeBytes)
  {
    FileItem fileItem = buildFileItem(fileId, displayName, sizeBytes);
    FileBrowser2 browser = FileBrowser2.getInstance();
    browser.openEntry(fileItem, false, BaseScreen.canvas.currentScreen);
  }

  public final void showAlert(String fileId, String displayName, int sizeBytes)
  {
    FileItem fileItem = buildFileItem(fileId, displayName, sizeBytes);
    FileBrowser2 browser = FileBrowser2.getInstance();
    browser.requestDownload(fileItem);
  }

  public final Image loadImage(String fileId)
  {
    return FileItem.iconForFileName(fileId);
  }
}
