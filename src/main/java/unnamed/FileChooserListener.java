/*
 * Callback for a file chooser: it filters entries by folder flag and receives the chosen entry.
 */
package unnamed;

public interface FileChooserListener {

	public void onFileChosen(String path, String name, int size, boolean isFolder);

	public boolean acceptsEntry(boolean isFolder);

}
