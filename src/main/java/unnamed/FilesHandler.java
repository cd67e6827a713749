/*
 * A single instance, registered with ServiceRegistry under the name "FilesInterface", that passes
 * file requests to the ServerFileBrowser singleton. init creates and registers it only while
 * instance is null. dispose unregisters it and clears the field, so a later init builds a new one.
 * Open and download requests first turn the id, label and size into a FileItem.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FilesHandler
  implements FilesApi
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

  public final void chooseFile(FileChooserListener target)
  {
    ServerFileBrowser.getInstance().setChooser(target);
  }

  private static FileItem buildFileItem(String fileId, String displayName, int sizeBytes) {
    FileItem fileItem = new FileItem();
    // String slot 2 is fixed to "." while slot 0 gets the id and int slot 0 the size, in the same
    // way for opening and for downloading.
    fileItem.setString((byte) 2, ".");
    fileItem.setString((byte) 0, fileId);
    fileItem.setText(displayName);
    fileItem.setInt((byte) 0, sizeBytes);
    return fileItem;
  }

  public final void openFile(String fileId, String displayName, int sizeBytes)
  {
    FileItem fileItem = buildFileItem(fileId, displayName, sizeBytes);
    // The canvas's current screen is passed along with the entry, together with false.
    ServerFileBrowser.getInstance().openEntry(fileItem, false, BaseScreen.canvas.currentScreen);
  }

  public final void downloadFile(String fileId, String displayName, int sizeBytes)
  {
    FileItem fileItem = buildFileItem(fileId, displayName, sizeBytes);
    ServerFileBrowser.getInstance().requestDownload(fileItem);
  }

  public final Image getFileIcon(String fileId)
  {
    return FileItem.iconForFileName(fileId);
  }
}
