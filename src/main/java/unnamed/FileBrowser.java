package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;

final public class FileBrowser extends SmartView implements LocalFileSaver, Runnable {
	/**
	 * Each segment is a name as returned by listRoots or list, where folders end in '/', so plain
	 * concatenation yields a valid path.
	 */
	public Vector path;
	public OptionItem upEntry = new OptionItem(this, "..", "", "", 1, Images.get(Images.upIcon), null);
	public Command refreshCommand, openCommand;
	public int expectedSize;
	public String url;
	public DataSource source;

	public FileBrowser() {
		super(Lang.translate("Local Files"), null, false);
		this.path = new Vector();
		openCommand = new Command(Lang.translate("Open"), Command.SCREEN, SmartView.okCommand.getPriority() - 1);
		refreshCommand = new Command(Lang.translate("Refresh"), Command.SCREEN, SmartView.okCommand.getPriority() + 1);
	}

	/**
	 * Listing runs on a new thread, so file I/O stays off the calling thread.
	 */
	private void loadDirectoryAsync(final String dir) {
		(new Thread() {
			private final FileBrowser owner = FileBrowser.this;

			public void run() {
				FileBrowser.loadPath(owner, dir);
			}
		}).start();
	}

	public void saveFile(DataSource source, String url, int totalSize) {
		this.url = url;
		this.expectedSize = totalSize;
		this.source = source;
		show();
		loadDirectoryAsync(null);
	}

	/**
	 * The up entry pops the last segment and reloads with a null dir, so nothing new is pushed.
	 * Any other entry's name is pushed by loadDirectory. If that entry is not a directory, only
	 * the up entry is listed.
	 */
	public boolean activateItem(Widget item) {
		String dir = null;
		if (item == upEntry) {
			path.removeElementAt(path.size() - 1);
		} else {
			dir = (String) item.data;
		}
		loadDirectoryAsync(dir);
		return true;
	}

	private String buildPath() {
		StringBuffer pathString = new StringBuffer();
		for (int i = 0; i < path.size(); ++i) {
			pathString.append((String) path.elementAt(i));
		}
		return pathString.toString();
	}

	private FileConnection openFile(String path, int mode) {
		try {
			return (FileConnection) Connector.open(path, mode);
		} catch (Exception ex) {
			showPermissionError(this);
			MORANGE.instance.log.logLine("OpenFile: " + ex);
		}
		return null;
	}

	private void addEntries(Enumeration entries) {
		while (entries.hasMoreElements()) {
			String name = (String) entries.nextElement();
			OptionItem item = new OptionItem(this, name, "", "", 1, Images.get(isFolderName(name) ? Images.folderIcon : Images.fileIcon), null);
			item.setData(name);
			super.addItem(item);
		}
	}

	private void loadDirectory(String dir) {
		String pathString = buildPath();
		super.clearItems();
		// At the top level (no dir and an empty path), the storage roots are listed without an up
		// entry.
		if (StringUtil.isEmpty(dir) && path.isEmpty()) {
			try {
				addEntries(FileSystemRegistry.listRoots());
			} catch (Exception ex) {
				showPermissionError(this);
				MORANGE.instance.log.logLine("OpenDir: " + ex);
			}
		} else {
			if (!StringUtil.isEmpty(dir)) {
				path.addElement(dir);
				pathString = pathString + dir;
			}
			super.addItem(upEntry);
			FileConnection conn = openFile("file:///" + pathString, Connector.READ);
			if ((conn != null) && conn.isDirectory()) {
				try {
					addEntries(conn.list());
				} catch (Exception ex) {
					showPermissionError(this);
					MORANGE.instance.log.logLine("OpenDir: " + ex);
				}
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
			}
		}
	}

	private FileConnection createFile(String path) {
		FileConnection file = null;
		try {
			String dir = buildPath();
			String name = baseName(path), ext = "";
			if ((name.length() == 0) || name.equals(".") || name.equals(".."))
				return null;
			int k = name.lastIndexOf('.');
			if (k > 0) {
				ext = name.substring(k, name.length());
				name = name.substring(0, k);
			}
			try {
				file = (FileConnection) Connector.open("file:///" + dir + name + ext, Connector.WRITE);
				file.create();
			} catch (IOException ex) {
				// the name is taken, retry with a unique suffix
				try {
					if (file != null)
						file.close();
					file = (FileConnection) Connector.open("file:///" + dir + name + "(" + IoUtil.nextId() + ")" + ext, Connector.WRITE);
					file.create();
				} catch (IOException ex2) {
					file = null;
				}
			}
		} catch (Exception ex) {
			file = null;
		}
		return file;
	}

	private static String baseName(String name) {
		// With no slash or backslash, k is -1 and the whole string is returned.
		int k = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(k + 1);
	}

	private static void showPermissionError(BaseScreen screen) {
		screen.addMenu(Lang.translate("Error"), Lang.translate("Sorry, Morange has no permission to access local storage."), 1);
	}

	public void run() {
		// Captures the current screen once, so progress and results go to it even if the screen
		// changes later.
		BaseScreen screen = BaseScreen.canvas.currentScreen;
		FileConnection file = createFile(url);
		if (file == null) {
			showPermissionError(screen);
			return;
		}
		screen.showProgress(Lang.translate("Downloading") + "\n" + url, null, null);
		OutputStream fout = null;
		int progress = 0;
		try {
			fout = file.openOutputStream();
		} catch (Exception ex) {
		}
		if (fout == null) {
			showPermissionError(screen);
			return;
		}
		System.gc();
		// A chunk is a tenth of free memory after garbage collection, capped at 400,000 bytes. For
		// example, 1,000,000 bytes free gives 100,000-byte reads.
		int chunkSize = (int) (Runtime.getRuntime().freeMemory() / 10);
		if (chunkSize == 0) {
			screen.addMenu(Lang.translate("Error"), Lang.translate("Memory not enough."), 1);
			return;
		}
		if (chunkSize > (100 * 4000))
			chunkSize = 100 * 4000;// AT MOST 400KB
		// huge file, does not store on memory
		for (;;) {
			byte[] buffer = source.readBytes(progress, chunkSize);
			if (buffer == null)
				break;
			if (screen.cancelled)
				break;
			if (buffer.length == 0)
				break;
			try {
				fout.write(buffer, 0, buffer.length);
			} catch (Exception ex) {
				break;
			}
			progress += buffer.length;
			// Progress percent is 100 * written / expected. For example, 50,000 of 200,000 bytes
			// gives 25.
			screen.menu.onProgress((100 * progress) / this.expectedSize);
		}
		String message;
		// Saving counts as successful only when the bytes written equal expectedSize exactly.
		if (progress == expectedSize) {
			screen.clearProgress();
			message = (Lang.translate("File saved at:") + "\n" + file.getPath());
		} else {
			screen.clearProgress();
			message = Lang.translate("Saving failed.");
		}
		try {
			if (fout != null)
				fout.close();
		} catch (Exception ex) {
		}
		try {
			if (file != null)
				file.close();
		} catch (Exception ex) {
		}
		IoUtil.showInfo(screen, message, true);
		super.goBack();
	}

	/**
	 * A name counts as a folder if it ends in '/' or is "..".
	 */
	private static boolean isFolderName(String name) {
		if (StringUtil.isEmpty(name))
			return false;
		if (name.endsWith("/") || name.equals(".."))
			return true;
		return false;
	}

	public boolean isPagedSelection() {
		return true;
	}

	public void populateCommands(Vector cmds) {
		Widget current = super.getSelectedItem();
		// "Open" is offered only when the selected entry is a folder.
		if ((current != null) && isFolderName((String) current.data))
			BaseScreen.addCommandSorted(cmds, openCommand);
		BaseScreen.addCommandSorted(cmds, SmartView.okCommand);
		BaseScreen.addCommandSorted(cmds, refreshCommand);
		BaseScreen.addCommandSorted(cmds, SmartView.backCommand);
	}

	public boolean handleCommand(Command cmd) {
		boolean ret = true;
		if (cmd == SmartView.okCommand) {
			new Thread(this).start();
		} else if (cmd == refreshCommand) {
			// Refresh reloads with a null dir, which re-lists the current path, or the roots at
			// the top.
			loadDirectoryAsync(null);
		} else if (cmd == openCommand) {
			activateItem(super.getSelectedItem());
		} else
			ret = false;
		return ret;
	}

	public static void loadPath(FileBrowser owner, String dir) {
		owner.loadDirectory(dir);
	}

}
