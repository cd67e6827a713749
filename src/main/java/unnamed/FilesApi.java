/*
 * File provider contract: it lets the user choose a file through a callback, opens or downloads a
 * file by id, name and size, and gives an icon for a file name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface FilesApi extends NamedProvider
{

    public abstract void chooseFile(FileChooserListener callback);

    public abstract void openFile(String fileId, String fileName, int size);

    public abstract void downloadFile(String fileId, String fileName, int size);

    public abstract Image getFileIcon(String fileName);
}
