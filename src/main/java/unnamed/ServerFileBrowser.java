/*
 * Presents a singleton list screen for browsing remote files held under two location types: type 1
 * entries are addressed by their string 0, and type 2 entries by a path built from the open
 * folder. Folders open with "ls" requests and files with "get -c" requests, and onMessage routes
 * each reply by its command line to a handler that fills the list or shows content. Navigation
 * state lives in currentDir, whose string 1 holds the displayed path, plus a history stack of
 * earlier folder ids or paths that the ".." entry pops. Top-level entries from "ls -root" are
 * cached in rootEntries so showRoot can redisplay them without a request, and quota values are
 * attached to them or held until they arrive. readBytes lets a download pull a file in chunks by
 * blocking on the entry until the matching "getPartial" reply wakes it.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.files.I;

/**
 * Browse server files and folders and show their contents.
 */
public final class ServerFileBrowser extends ItemListScreen implements AppComponent, MessageHandler, PictureListener, DataSource
{
    /** tree entry representing parent entry */
    private FileItem parentEntry;

    /** tree entry for "share current screenshot" */
    public static final FileItem shareEntry = new FileItem();

    /** parent entry stack (String) */
    private Stack history;

    /** current folder node */
    private FileItem currentDir;

    /** callback set by file chooser */
    private FileChooserListener chooser;

    /** file being accessed */
    private FileItem pendingGet;

    /** saved file contents */
    private byte[] partialData;

    /** saved quota values */
    private int[] quotaValues = null;

    /**
     * Set by the constructor and cleared by detach. getInstance builds a new browser whenever this
     * is null, so the next call after detach registers a fresh one for file traffic.
     */
    public static ServerFileBrowser instance;

    /** select entry, if in file chooser mode */
    private Command selectCommand;

    /** menu separators */
    private Command separatorCommand, separatorTopCommand;

    /** download command */
    public Command downloadCommand;

    /** send per email */
    public Command emailCommand;

    /** show properties */
    public Command propertiesCommand;

    /**
     * These entries are offered for every selection, even on an empty list, because
     * populateCommands adds them before it looks at the focused item.
     */
    private Command refreshCommand, rootCommand, helpCommand;

    private MORANGE app;

    /**
     * Private, so getInstance is the only way to create the browser.
     */
    private ServerFileBrowser()
    {
        super(Lang.translate("CFiles"), -1);
        // The singleton is published here because getInstance discards the result of its own new
        // expression.
        instance = this;

        history = new Stack();
        app = MORANGE.instance;
        dashboardRows = null;

        super.searchQuery = new SearchQuery();
        super.searchQuery.setData(new Integer(4));

        parentEntry = new FileItem();
        // The ".." entry is created once and reused for every folder listing. openEntry,
        // chooseEntry and copyAttributes recognise it by identity, not by its name.
        parentEntry.setByte((byte) 0, (byte) 1);
        parentEntry.setString((byte) 1, "..");
        parentEntry.setString((byte) 2, "-1");

        currentDir = new FileItem();
        // currentDir starts with no path, so isPathEmpty is true until the first folder is opened.
        currentDir.setByte((byte) 0, (byte) 1);

        selectCommand = new Command(Lang.translate("Select"), Command.SCREEN, 0);

        // Without local file support, downloadCommand stays null. Its priority of open plus one
        // places it right after the open command.
        if (FileApiLoader.isSupported())
        {
            downloadCommand = new Command(Lang.translate("Download"), Command.SCREEN,
                    super.openCmd.getPriority() + 1);
        }

        // Email is offered only when an email service is registered; otherwise emailCommand stays
        // null.
        if (ServiceRegistry.lookup("EmailInterface") != null)
        {
            emailCommand = new Command(Lang.translate("Send by Email"), Command.SCREEN, 3);
        }

        propertiesCommand = new Command(Lang.translate("Properties"), Command.SCREEN, 5);

        // The delete command is rebuilt with the same label and type but priority 6. That places
        // it between properties (5) and the separator (7).
        super.deleteCmd = new Command(super.deleteCmd.getLabel(), super.deleteCmd.getCommandType(), 6);
        separatorCommand = new Command("-", Command.SCREEN, 7);
        refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, 8);
        rootCommand = new Command(Lang.translate("Goto root"), Command.SCREEN, 9);

        // Both priorities are derived from back. If back has priority 10, the separator gets 8 and
        // help gets 9, so both sit just before back.
        separatorTopCommand = new Command("-", Command.SCREEN,
                super.backCmd.getPriority() - 2);
        helpCommand = new Command(Lang.translate("Help"), Command.SCREEN,
                super.backCmd.getPriority() - 1);
        // Items are never created locally, which matches createItem returning null. Lists come
        // only from server replies.
        super.newItemCmd = null;

        // register for file traffic
        app.networkManager.dispatcher.addProcessor(6, this);

        // This is paired with FilesHandler.dispose in detach.
        FilesHandler.init();
    }

    /**
     * Undoes the constructor's registrations and clears the singleton. It returns the old browser,
     * or null when none exists.
     */
    public static AppComponent detach()
    {
        if (instance == null)
        {
            return null;
        }

        // unregister from file traffic
        instance.app.networkManager.dispatcher.removeProcessor(6, instance);
        FilesHandler.dispose();

        ServerFileBrowser previous = instance;
        instance = null;
        return previous;
    }

    /**
     * Synchronized so two threads cannot both see null and each build a browser.
     */
    public static synchronized ServerFileBrowser getInstance()
    {
        if (instance == null)
        {
            new ServerFileBrowser();
        }
        return instance;
    }

    public BaseItem createItem(int type)
    {
        return null;
    }

    /** return currently selected node */
    private FileItem getSelected()
    {
        // Returns null when nothing is focused.
        return (FileItem) getCurrentItem();
    }

    /** return true if first loading hasn't happened yet/currentDir has no path */
    private boolean isPathEmpty()
    {
        // showRoot sets currentDir's string 1 to "", and openEntry fills it with the full path
        // when a folder is opened.
        return StringUtil.isEmpty(currentDir.getString((byte) 1));
    }

    /** return current help text (for menu) */
    public String getHelpText()
    {
        return I.getTitle();
    }

    /** construct list of menu items, based on selected node */
    public void populateCommands(Vector commands)
    {
        addCommandSorted(commands, separatorTopCommand);
        addCommandSorted(commands, separatorCommand);
        addCommandSorted(commands, refreshCommand);
        addCommandSorted(commands, rootCommand);
        addCommandSorted(commands, helpCommand);

        // With an empty list, only the fixed commands added above remain.
        if (getCurrentItem() == null)
        {
            return;
        }

        FileItem file = getSelected();

        if (!file.isFolder())
        {
            // acts only on files
            addCommandSorted(commands, downloadCommand);
            addCommandSorted(commands, emailCommand);
        }

        if (chooser != null)
        {
            // The chooser decides by the folder flag alone whether this entry may be picked.
            if (chooser.acceptsEntry(file.isFolder()))
            {
                addCommandSorted(commands, selectCommand);
            }

            // no delete in choose file mode
            commands.removeElement(super.deleteCmd);
        }
        else
        {
            addCommandSorted(commands, propertiesCommand);

            // Delete is offered only inside a type 1 folder that the user owns. Otherwise it is
            // removed from the vector, so it is absent even if it was already there.
            if ((currentDir.getLocationType() == 1) && currentDir.isOwnedByUser())
            {
                addCommandSorted(commands, super.deleteCmd);
            }
            else
            {
                // no delete allowed otherwise
                commands.removeElement(super.deleteCmd);
            }
        }
    }

    public void onItemClicked(BaseItem item)
    {
        // in chooser mode an accepted entry is chosen instead of opened
        if (chooser == null || !chooseEntry(getSelected()))
        {
            onItemSelected(item);
        }
    }

    /** hand the entry to the chooser if it accepts it */
    private boolean chooseEntry(FileItem entry)
    {
        if (chooser != null)
        {
            if (entry != parentEntry && chooser.acceptsEntry(entry.isFolder()))
            {
                // Type 2 entries are handed over as a full path built from currentDir; other types
                // pass their own string 0. The name, size and folder flag are passed along with
                // it.
                chooser.onFileChosen(entry.getLocationType() == 2 ? entryPath(entry) : entry.getString((byte) 0),
                        entry.getString((byte) 1), entry.getInt((byte) 0), entry.isFolder());
                // The chooser is cleared before goBack, so choosing works only once and the
                // browser returns to normal mode.
                chooser = null;
                goBack();
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean handleCommand(Command command)
    {
        // The menu is closed before any action runs, including actions this method does not
        // handle.
        dismissMenu();

        if (command == refreshCommand)
        {
            if (requireOnline())
            {
                // full refresh
                onConnected();
            }
        }
        else if (command == downloadCommand)
        {
            // Download file
            if (requireOnline())
            {
                requestDownload(getSelected());
            }
        }
        else if (command == emailCommand)
        {
            sendByEmail(getSelected());
        }
        else if (command == propertiesCommand)
        {
            showProperties(this, getSelected());
        }
        else if (command == selectCommand)
        {
            // The result is ignored because selectCommand is only added when the chooser accepts
            // the focused entry.
            chooseEntry(getSelected());
        }
        else if (command == rootCommand)
        {
            // go back to root
            showRoot();
        }
        else if (command == helpCommand)
        {
            // show local helptext
            showHelp();
        }
        else
        {
            // Returning false lets the caller handle commands not listed here.
            return false;
        }

        return true;
    }

    /** handle deletion of entry */
    public void deleteItem(BaseItem item, boolean requestSent)
    {
        if (item == null || !(item instanceof FileItem))
        {
            return;
        }

        // remove in UI
        removeItem(item);

        // The entry disappears from the list before the server answers.
        FileItem entry = (FileItem) item;

        // request deletion on backend
        Vector args = new Vector();
        // The request carries string 0, the id or path, rather than the display name.
        args.addElement(entry.getString((byte) 0));
        dispatchRequest(null, new FileMessage(entry.getLocationType(), "rm -rf", args), null);
    }

    /** go back one level in path and return full path */
    private static String parentPath(String path)
    {
        int length = path.length();

        if (path.endsWith("/"))
        {
            length--;
        }

        int index;

        // search before the trailing slash
        if ((index = path.lastIndexOf('/', length - 1)) <= 0)
        {
            return "";
        }

        return path.substring(0, index);
    }

    /** build full path to entry */
    private String entryPath(FileItem entry)
    {
        // The open folder itself is identified by its stored path.
        if (entry == currentDir)
        {
            return entry.getString((byte) 1);
        }

        String path;

        // Joins with exactly one slash. For example, "docs" and "x.txt" give "docs/x.txt", and
        // "docs/" gives the same. At top level the empty path leaves just the name.
        if ((path = currentDir.getString((byte) 1)).endsWith("/"))
        {
            return path + entry.getString((byte) 1);
        }

        if (StringUtil.isEmpty(path))
        {
            return entry.getString((byte) 1);
        }

        return path + '/' + entry.getString((byte) 1);
    }

    /** resolve paths ending in .. */
    private static String normalizePath(String path)
    {
        int index;

        if (path.endsWith("/.."))
        {
            // The search starts before the "x/.." tail, skipping the last real component. For
            // example, "a/b/.." searches from index 1, finds the slash at 1 and returns "a". With
            // "b/.." the start is -1, so the path stays unchanged.
            if ((index = path.lastIndexOf('/', path.length() - 5)) >= 0)
            {
                path = path.substring(0, index);
            }
        }

        return path;
    }

    /** reset currentDir and then show list of top-level file systems */
    private void showRoot()
    {
        // Only the cached roots are redisplayed, and no request is sent.
        clearProgress();

        currentDir.reset();
        currentDir.setByte((byte) 0, (byte) 1);
        // The path must be empty before updateShareEntry runs, since the share entry is added only
        // when isPathEmpty is true.
        currentDir.setString((byte) 1, "");

        addItems(rootEntries);
        updateShareEntry();

        setTitle(Lang.translate("Files"));
    }

    /** show local help file */
    private void showHelp()
    {
        new ResourceTextScreen(Lang.translate("Help")
                               + " [" + getBaseTitle() + "]", Images.get(Images.helpIcon)).loadResource("/files/help.txt");
    }

    public void onItemSelected(BaseItem item)
    {
        if (!(item instanceof FileItem))
        {
            return;
        }

        // Opening anything needs a connection, including the screenshot share.
        if (!requireOnline())
        {
            return;
        }

        // The share entry is matched by identity. Its capture calls back onPictureTaken on this
        // browser.
        if (item == shareEntry)
        {
            // special item "share screenshot"
            CameraCapture snapshot = SnapshotSupport.createCapture();
            snapshot.capturePicture(this);
        }
        else
        {
            openEntry((FileItem) item, true, this);
        }
    }

    public void onPictureTaken(byte[] compressed, Image image)
    {
        showNotice(Lang.translate("Uploading"));
        // Only the compressed bytes are uploaded; the decoded image is not used.
        uploadPicture(compressed);
    }

    /** upload supplied picture to server, saving it to <user>/.pic/<date>.<format> */
    private void uploadPicture(byte[] data)
    {
        Vector args = new Vector();
        // use <user>/.pic tree
        args.addElement(MORANGE.instance.userName);
        // The arguments are the user name, the ".pic" folder and a file name made from the current
        // time plus the snapshot format.
        args.addElement(".pic");
        // use current time for filename
        args.addElement(DateUtil.formatDateTime(System.currentTimeMillis()) + "."
                        + SnapshotSupport.snapshotFormat());

        // create the file first; the data is sent afterwards using "append"
        FileMessage query = new FileMessage((byte) 1, "touch -createParentAtRoot", args);
        // The picture bytes are stored as the pending callback under a fresh id. onMessage takes
        // them back when the "touch" reply arrives, and then sends them with "append".
        dispatchRequest(IoUtil.nextId(), query, data);
    }

    /** open a subfolder by sending a "ls" to server; open a file by sending a "get" */
    public void openEntry(FileItem entry, boolean inCurrentDir, BaseScreen progressWindow)
    {
        BaseItem pending = null;
        String requestId = null;
        FileMessage query;
        // The caption shows the resolved path for entries in the open folder. Otherwise it shows
        // the entry's string 1 as it stands.
        String caption = inCurrentDir ? normalizePath(entryPath(entry)) : entry.getString((byte) 1);

        progressWindow.showProgress(Lang.translate("Opening") + "\n" + caption, MORANGE.instance.networkManager);

        if (entry == parentEntry)
        {
            // go back to the parent entry
            String parent = parentPath(currentDir.getString((byte) 1));

            // An empty history or parent path means there is nothing to return to, so the root
            // list is shown instead. For example, stepping back from the first level "a" gives an
            // empty parent.
            String parentId = (String) (history.empty() ? "" : history.pop());

            if (StringUtil.isEmpty(parent) || StringUtil.isEmpty(parentId))
            {
                // go to top level if currentDir had no path/id
                showRoot();
                return;
            }

            Vector args = new Vector();

            // Type 1 folders are listed by the popped id; type 2 folders are listed by the parent
            // path. Either way it becomes the new string 0.
            if (currentDir.getLocationType() == 1)
            {
                // list parent id
                args.addElement(parentId);
                currentDir.setString((byte) 0, parentId);
            }
            else
            {
                // list parent path
                args.addElement(parent);
                currentDir.setString((byte) 0, parent);
            }
            // set path
            currentDir.setString((byte) 1, parent);

            setTitle(parent);

            query = new FileMessage(currentDir.getLocationType(), "ls", args);
        }
        else if (entry == currentDir)
        {
            // refresh currently open folder
            Vector args = new Vector();

            // A refresh re-lists by id for type 1 and by path otherwise, the same rule used when
            // the folder was opened.
            args.addElement((currentDir.getLocationType() == 1) ? currentDir.getString((byte) 0) : currentDir.getString((byte) 1));

            query = new FileMessage(currentDir.getLocationType(), "ls", args);
        }
        else if (entry.isFolder())
        {
            // go to a subfolder
            clearItems();
            // The ".." entry is shown at once, so the user can step back while the listing is
            // still loading.
            addItem(parentEntry);
            refreshView();

            // The path must be computed before copyFrom, because entryPath reads currentDir's old
            // path.
            String path = entryPath(entry);
            String id;

            // The folder being left is remembered for "..". At top level its string 0 is empty, so
            // nothing is pushed.
            if (!StringUtil.isEmpty(id = currentDir.getString((byte) 0)))
            {
                history.push(id);
            }

            currentDir.copyFrom(entry);

            String targetPath;
            Vector args = new Vector();

            // Type 1 keeps the copied id in string 0. Type 2 stores the full path there, so later
            // refreshes and history pushes use the path.
            if (entry.getLocationType() == 1)
            {
                targetPath = entry.getString((byte) 0);
                args.addElement(targetPath);
            }
            else
            {
                targetPath = path;
                args.addElement(targetPath);
                currentDir.setString((byte) 0, targetPath);
            }

            currentDir.setString((byte) 1, path);

            query = new FileMessage(entry.getLocationType(), "ls", args);

            // display CWD
            setTitle(path);
        }
        else
        {
            // view file
            String path = entryPath(entry);

            Vector args = new Vector();

            if (entry.getLocationType() == 1)
            {
                args.addElement(entry.getString((byte) 0));
            }
            else
            {
                args.addElement(path);
            }

            // Only file requests get an id and a pending entry, which is how handleGet receives
            // the FileItem to display.
            requestId = IoUtil.nextId();
            pending = entry;

            // The screen size is sent with the request.
            args.addElement(String.valueOf(screenWidth));
            args.addElement(String.valueOf(screenHeight));

            query = new FileMessage(entry.getLocationType(), "get -c", args);
        }

        // Folder requests go out with no id and no pending object. Their replies are matched only
        // by command line.
        dispatchRequest(requestId, query, pending);
    }

    /** read a chunk of data from the current pending file entry */
    public byte[] readBytes(int offset, int maxSize)
    {
        // return if nothing is open
        if (pendingGet == null)
        {
            // Without a file selected by requestDownload, there is nothing to read.
            return null;
        }

        FileItem entry = pendingGet;

        String path = entryPath(entry);
        Vector args = new Vector();

        // The file is addressed the same way as in openEntry: by id for type 1, by path otherwise.
        if (entry.getLocationType() == 1)
        {
            args.addElement(entry.getString((byte) 0));
        }
        else
        {
            args.addElement(path);
        }

        args.addElement(String.valueOf(offset));
        args.addElement(String.valueOf(maxSize));

        FileMessage query = new FileMessage(entry.getLocationType(), "getPartial", args);

        // wait for response; finish when notified
        synchronized (entry)
        {
            dispatchRequest(IoUtil.nextId(), query, entry);

            try
            {
                // The wait has no timeout; it ends only when a reply or a failed transfer calls
                // notifyAll on this entry.
                entry.wait();
            }
            catch (Exception ex)
            {
            }
        }

        // return what we have, unless we're cancelling
        if (canvas.currentScreen.cancelled)
        {
            // close file
            pendingGet = null;
            // Clearing pendingGet makes every later call return null.
            return null;
        }
        else
        {
            // Each chunk is handed out once. partialData is null when an error reply or a failed
            // transfer woke the thread.
            byte[] data = partialData;
            partialData = null;
            return data;
        }
    }

    /** request to download an entry from server to phone memory */
    public void requestDownload(FileItem entry)
    {
        if (entry.isFolder())
        {
            // cannot store folders
            return;
        }

        // pendingGet is set before the saver exists, because readBytes reads it. It is reset when
        // no saver can be made.
        pendingGet = entry;

        LocalFileSaver connection;

        if ((connection = FileApiLoader.createLocalFileSaver()) == null)
        {
            // no download support
            pendingGet = null;
            return;
        }

        // start the download
        String filePath = pendingGet.getString((byte) 1);
        int size = pendingGet.getInt((byte) 0);
        // This browser is passed as the DataSource, along with the entry's name (string 1) and
        // size (int 0).
        connection.saveFile(this, filePath, size);
    }

    public void onRefresh()
    {
    }

    public String getEmptyText()
    {
        // Any network state other than 1 is reported as offline.
        if (app.networkManager.state != 1)
        {
            return Lang.translate("You are offline.");
        }

        return super.getEmptyText();
    }

    public void openUserStores(String msg)
    {
    }

    public void loadFromStore()
    {
    }

    /** send request through the network manager; location type 2 gets wrapped */
    private void dispatchRequest(String id, FileMessage query, Object pending)
    {
        Communicator nm;

        // Type 1 requests go out directly as message type 6. Type 2 requests are wrapped in a
        // Payload and sent as type 16. Any other location type sends nothing.
        switch (query.locationType)
        {
        case 1:
            nm = app.networkManager;
            nm.sendRequest(id, 6, 0, query, pending);
            break;
        case 2:
            nm = app.networkManager;
            nm.sendRequest(id, 16, 0, new Payload(6, query), pending);
            break;
        }
    }

    /** request top-level entries if no folder is open yet, else refresh the open folder */
    public void onConnected()
    {
        if (isPathEmpty())
        {
            // The list is emptied first, because the root replies rebuild it through
            // handleListing.
            clearItems();

            // ask for the top-level entries
            dispatchRequest(null, new FileMessage((byte) 1, "ls -root", null), null);

            // ask for the quota
            dispatchRequest(null, new FileMessage((byte) 1, "quota", null), null);
            // Quota is requested only for type 1; roots are requested for both types. Replies may
            // come back in any order, which is why handleQuota can cache its values.
            dispatchRequest(null, new FileMessage((byte) 2, "ls -root", null), null);

            return;
        }
        // This goes through openEntry's currentDir branch, which re-lists the open folder.
        onItemSelected(currentDir);
    }

    public void onDisconnected()
    {
        showRoot();
        // showRoot refills the list from the cache, so it is emptied again afterwards. The cached
        // roots in rootEntries remain for the next showRoot.
        clearItems();
        refreshRows();
    }

    public boolean isSelectable()
    {
        return true;
    }

    public Image getAppIcon()
    {
        return Images.get(FileIcons.ICON_DEFAULT);
    }

    public String getBaseTitle()
    {
        return Lang.translate("CFiles");
    }

    private Vector dashboardRows;
    private Vector rootEntries = new Vector();

    public void setRows(Vector items)
    {
        // refreshRows writes into this vector; while it is null, nothing is drawn.
        this.dashboardRows = items;
    }

    /** fill the supplied TextRow list with the status or the current folder */
    public void refreshRows()
    {
        Vector target = dashboardRows;

        if (target == null)
        {
            return;
        }

        // The status text, if any, takes the first row alone.
        TextRow.resetAll(target);

        // show own status text unless cancelled
        if (!cancelled && !StringUtil.isEmpty(status))
        {
            TextRow.getItem(target, 0).setItem(status, null, null, this, 0);
            return;
        }

        TextRow item;
        String title;
        Image icon;
        Object rowTag;
        AppComponent handler;
        int alignment;

        if (MORANGE.instance.networkManager.state != 1)
        {
            // When offline, row 0 shows the notice and row 1 becomes a "Go online" action handled
            // by the status screen with its reconnect token.
            TextRow.getItem(target, 0).setItem(Lang.translate("You are offline."), null, null, this, 0);

            item = TextRow.getItem(target, 1);
            title = Lang.translate("Go online");
            icon = null;
            rowTag = StatusScreen.reconnectToken;
            handler = StatusScreen.getInstance();
            alignment = 1;
        }
        else
        {
            if (currentDir == null)
            {
                return;
            }

            item = TextRow.getItem(target, 0);
            title = StringUtil.nullToEmpty(this.title);
            // No icon is shown at top level, since currentDir then stands for no real folder.
            icon = isPathEmpty() ? null : currentDir.getIcon();
            rowTag = null;
            handler = this;
            alignment = 0;
        }

        item.setItem(title, icon, rowTag, handler, alignment);
    }

    public boolean hasContent()
    {
        if (!matchingItems.isEmpty())
        {
            return true;
        }

        return false;
    }

    public boolean needsAttention()
    {
        // Attention is requested while a load is in progress.
        return loading;
    }

    public void onItemAction(TextRow row)
    {
        // item selected, show this window
        show();
    }

    /** build request parameters for sending file as mail */
    private Vector buildEmailArgs(FileItem entry)
    {
        Vector args = new Vector();
        String file;

        // This uses the same addressing rule as chooseEntry: a full path for type 2, string 0
        // otherwise. The name and the size are passed as an Integer.
        if (entry.getLocationType() == 2)
        {
            file = entryPath(entry);
        }
        else
        {
            file = entry.getString((byte) 0);
        }

        args.addElement(file);
        args.addElement(entry.getString((byte) 1));
        args.addElement(new Integer(entry.getInt((byte) 0)));

        return args;
    }

    /** mail supplied file entry */
    public void sendByEmail(FileItem entry)
    {
        if (entry == null)
        {
            return;
        }

        EmailService service;

        // Without a registered email service, nothing happens.
        if ((service = (EmailService) ServiceRegistry.lookup("EmailInterface")) != null)
        {
            service.composeEmail(null, null, null, null, buildEmailArgs(entry), null);
        }
    }

    /** show Properties menu based on supplied file entry */
    public static void showProperties(BaseScreen screen, FileItem entry)
    {
        if (entry == null)
        {
            // a sanity check
            return;
        }

        StringBuffer result = new StringBuffer();
        result.append(Lang.translate("Name")).append(": ").append(entry.getString((byte) 1)).append("\n");
        result.append(Lang.translate("Type")).append(": ").append(entry.getTypeLabel()).append(
                "\n");

        if (!entry.isFolder())
        {
            // show size for files
            result.append(Lang.translate("Size")).append(": ").append(
                    String.valueOf(entry.getInt((byte) 0))).append(" ").append(Lang.translate(
                            "bytes")).append("\n");
        }

        // The time is stored in seconds. Multiplying by 1000L keeps the result in long range; for
        // example, 1,500,000,000 seconds would overflow an int once multiplied.
        if (entry.getInt((byte) 1) != 0)
        {
            result.append(Lang.translate("Last modified")).append(": ").append(
                    DateUtil.formatFull(entry.getInt((byte) 1) * 1000L, false, true)).append("\n");
        }

        String owner;
        if (!StringUtil.isEmpty(owner = entry.getOwnerName()))
        {
            // show owner when known
            result.append(Lang.translate("Owner")).append(": ").append(owner).append(
                    "\n");
        }

        // show free space info when available
        if (entry.getBoolean((byte) 0))
        {
            result.append(Lang.translate("Free space")).append(": ").append(
                    entry.getInt((byte) 5)).append(" ").append(Lang.translate("bytes")).append(
                            "\n");
        }

        screen.addMenu(Lang.translate("Properties"), result.toString(), 1);
    }

    /** enter mode "choose a file" and show the browser */
    public void setChooser(FileChooserListener chooser)
    {
        // A null listener is ignored and leaves the current mode unchanged.
        if (chooser == null)
        {
            return;
        }

        this.chooser = chooser;
        show();
    }

    /** remove all top-level entries of the supplied type */
    private void removeByType(byte type)
    {
        // remove all of supplied type
        for (int i = 0; i < rootEntries.size(); i++)
        {
            FileItem t;

            if ((t = (FileItem) rootEntries.elementAt(i)).getLocationType() == type)
            {
                rootEntries.removeElementAt(i);
                // The index steps back after a removal, so the element that shifted into position
                // i is checked too.
                i--;
            }
        }

        // At top level, the remaining roots are shown again. Inside a folder of the removed type,
        // the browser falls back to the root.
        if (isPathEmpty())
        {
            // restore toplevel list
            addItems(rootEntries);
        }
        else if (currentDir.getLocationType() == type)
        {
            showRoot();
        }

        // refresh navigator
        MORANGE.instance.navigator.refreshCurrentItem(false, false);
    }

    /** add share entry if in top level and capturing is supported */
    private void updateShareEntry()
    {
        // The share entry only belongs to the top-level list, and only where capture is supported.
        if (isPathEmpty())
        {
            // add share screenshot entry if capturing
            if (SnapshotSupport.isSnapshotSupported())
            {
                addItem(shareEntry);
            }
        }
    }

    /** copy attributes from currentDir to all listed nodes */
    private void copyAttributes()
    {
        // The lock is on widgets, the vector being iterated, so the loop does not run while
        // another thread holds that lock.
        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                FileItem node;

                // The ".." entry keeps its own string 2 of "-1".
                if ((node = (FileItem) widgets.elementAt(i)) == parentEntry)
                {
                    continue;
                }

                node.setString((byte) 3, currentDir.getString((byte) 3));
                node.setString((byte) 4, currentDir.getString((byte) 4));
                // Each listed node records the open folder's id or path in string 2, and inherits
                // strings 3 and 4 from the folder.
                node.setString((byte) 2, currentDir.getString((byte) 0));
            }
        }
    }

    /** handle response to "ls -root": list top-level entries
     * @param query the message received
     */
    private void handleListing(FileMessage query)
    {
        // replace existing entries for this location type
        removeByType(query.locationType == 1 ? (byte) 1 : (byte) 2);

        // Roots are always cached but only shown when the top level is on screen.
        Vector entries = query.results;

        if (isPathEmpty())
        {
            addItems(entries, false);
        }

        for (int i = 0; i < entries.size(); i++)
        {
            // remember top-level entry
            rootEntries.addElement(entries.elementAt(i));

            FileItem t;

            // apply cached quota values if present
            if ((quotaValues != null) && (t = (FileItem) entries.elementAt(i)).getBoolean((byte) 0))
            {
                t.setInt((byte) 2, quotaValues[0]);
                t.setInt((byte) 3, quotaValues[1]);
                t.setInt((byte) 4, quotaValues[2]);
                t.setInt((byte) 5, quotaValues[3]);
                quotaValues = null;
            }
        }

        // add share screenshot entry if capturing
        updateShareEntry();

        // refresh navigator
        app.navigator.refreshCurrentItem(false, false);
    }

    /** handle response to "ls": show folder content */
    private void handleDirListing(FileMessage query)
    {
        // The items are added first, so copyAttributes sees them before ".." is appended.
        addItems(query.results);

        // add parentEntry, set attribs
        copyAttributes();
        addItem(parentEntry);

        refreshView();
    }

    /** handle response to "get -c" / "getPartial": show opened file or hand over partial data */
    private void handleGet(FileMessage query, Object saved)
    {
        if (saved == null)
        {
            return;
        }

        FileItem entry;

        if ((entry = (FileItem) saved) == null)
        {
            return;
        }

        // cannot display once cancelled; a download's reader checks its own screen
        if (cancelled && !StringUtil.equals(query.commandLine, "getPartial"))
        {
            return;
        }

        // On an error status, readBytes resumes with partialData still null and returns no data.
        if (query.status != 0)
        {
            // show error
            canvas.currentScreen.clearProgress();
            canvas.currentScreen.addMenu(Lang.translate("Error"),
                    Lang.translate("Cannot open file."), 1);

            // wake a reading thread: it gets no data
            synchronized (entry)
            {
                entry.notifyAll();
            }
            return;
        }

        byte[] response;

        if ((response = (byte[]) query.results.elementAt(0)) == null)
        {
            return;
        }

        String cmd;

        // "getPartial -c" and "get -c" display the content. Plain "getPartial" only hands the
        // bytes to readBytes.
        if (StringUtil.equals(cmd = query.commandLine, "getPartial -c") || StringUtil
                .equals(cmd, "get -c"))
        {
            // show processing screen
            canvas.currentScreen.clearProgress();
            canvas.currentScreen.showNotice(Lang.translate("Processing"));

            boolean success = false;

            ItemMenuForm editor = new ItemMenuForm(entry);

            // Category 1 is decoded as text and category 2 as an image. Any other category only
            // clears the progress, and nothing is shown.
            switch (entry.getCategory())
            {
            case 1:
                try
                {
                    editor
                            .addSimpleEntry(StringUtil.decode(response, 0, response.length));
                    canvas.currentScreen.clearProgress();
                    success = true;
                }
                catch (Error t)
                {
                    MORANGE.instance.log.logLine("File.onGet: " + t);

                    System.gc();

                    try
                    {
                        editor.addSimpleEntry(Lang
                                .translate("[Memory not enough. Content partially shown.]"));
                        editor.addHeaderItem();
                        editor
                                .addSimpleEntry(StringUtil.decode(response, 0,
                                        (int) ((Runtime.getRuntime().freeMemory()) >> 3)));
                        canvas.currentScreen.clearProgress();
                        success = true;
                    }
                    catch (Error t2)
                    {
                        canvas.currentScreen.clearProgress();
                        canvas.currentScreen.addMenu(Lang.translate("Error"), Lang
                                .translate("Memory not enough."), 1);
                    }
                }
                break;
            case 2:
                try
                {
                    Image image = ImageLoader.decode(response, 0,
                            response.length);

                    editor.addItem(new ImageItem(editor, image));

                    // done loading
                    canvas.currentScreen.clearProgress();
                    success = true;
                }
                catch (Error t2)
                {
                    canvas.currentScreen.clearProgress();
                    canvas.currentScreen.addMenu(Lang.translate("Error"), Lang
                            .translate("Memory not enough."), 1);

                    MORANGE.instance.log.logLine("File.onGet: " + t2);
                }
                break;
            default:
                canvas.currentScreen.clearProgress();
            }

            // A successful view is not shown if the user cancelled while it was processing, and
            // its items are dropped.
            if (success && !cancelled)
            {
                // show content
                editor.show();
                return;
            }

            // discard the editor
            editor.clearItems();
        }
        else if (StringUtil.equals(cmd, "getPartial"))
        {
            // The chunk is stored before notifyAll, so the woken reader finds it.
            partialData = response;

            // notify reading thread
            synchronized (entry)
            {
                entry.notifyAll();
            }

            // we're done
            return;
        }
    }

    /** show supplied message in an alert */
    private void showInfo(FileMessage query)
    {
        addMenu(Lang.translate("Information"), query.getStatusMessage(),
                1);
    }

    /** handle response to "quota": store it on the first entry that takes it, else keep it for later */
    private void handleQuota(FileMessage query)
    {
        // Four Integer values are expected. They go into ints 2 to 5 of the first root with
        // boolean 0 set, and the top level is redrawn if it is showing.
        Vector results = query.results;

        if (results.size() < 4)
        {
            // not all info retrieved
            return;
        }

        boolean stored = false;

        for (int i = 0; i < rootEntries.size(); i++)
        {
            FileItem entry;

            if (!(entry = (FileItem) rootEntries.elementAt(i)).getBoolean((byte) 0))
            {
                continue;
            }

            // set
            entry.setInt((byte) 2, ((Integer) results.elementAt(0)).intValue());
            entry.setInt((byte) 3, ((Integer) results.elementAt(1)).intValue());
            entry.setInt((byte) 4, ((Integer) results.elementAt(2)).intValue());
            entry.setInt((byte) 5, ((Integer) results.elementAt(3)).intValue());

            // update UI if showing top level
            if (isPathEmpty())
            {
                refreshView();
            }

            stored = true;
            break;
        }

        // No flagged root is cached yet. handleListing applies these values when the roots arrive.
        if (!stored)
        {
            // not set yet, cache for later use when entry is set
            quotaValues = new int[4];

            quotaValues[0] = ((Integer) results.elementAt(0)).intValue();
            quotaValues[1] = ((Integer) results.elementAt(1)).intValue();
            quotaValues[2] = ((Integer) results.elementAt(2)).intValue();
            quotaValues[3] = ((Integer) results.elementAt(3)).intValue();
        }
    }

    /**
     * Every message type delivered to this processor is decoded as a FileMessage.
     */
    public ServiceMessage readMessage(int messageType, InputStream in) throws IOException
    {
        return new FileMessage(messageType, in);
    }

    /** route incoming file responses to the proper method for processing */
    public void onMessage(String requestId, ServiceMessage message)
    {
        // A failed transfer wakes any readBytes caller with partialData cleared, so it returns
        // null.
        if (!IoUtil.checkTransferResult(message, this))
        {
            if (pendingGet != null)
            {
                // cancel open operation
                partialData = null;

                // notify reading thread
                synchronized (pendingGet)
                {
                    pendingGet.notifyAll();
                }
            }
            return;
        }

        try
        {
            FileMessage query;
            String commandPath = (query = (FileMessage) message).commandLine;

            // This removes the object stored for the request id. It is null for requests sent
            // without an id, such as listings and quota.
            Object pending = app.networkManager.takePendingCallback(requestId);

            if (StringUtil.equals(commandPath, "ls -root"))
            {
                clearProgress();

                // show toplevels
                handleListing(query);
            }
            else if (StringUtil.equals(commandPath, "ls"))
            {
                clearProgress();

                // show contents of current tree path
                handleDirListing(query);
            }
            else if (StringUtil.equals(commandPath, "getPartial -c") || StringUtil
                    .equals(commandPath, "getPartial") || StringUtil.equals(commandPath, "get -c"))
            {
                // show opened file
                handleGet(query, pending);
            }
            else if (StringUtil.equals(commandPath, "ln"))
            {
                clearProgress();

                showInfo(query);
            }
            else if (StringUtil.equals(commandPath, "quota"))
            {
                handleQuota(query);
            }
            else if (StringUtil.equals(commandPath, "touch -createParentAtRoot"))
            {
                // Nothing is sent if the user cancelled during the upload.
                if (!canvas.currentScreen.cancelled)
                {
                    if (query.status == 0)
                    {
                        // file created, now send its data
                        String path = (String) query.results.elementAt(0);
                        // The created file's path comes from the first result. The bytes are the
                        // pending object stored by uploadPicture.
                        byte[] file = (byte[]) pending;

                        Vector args = new Vector();

                        // set path & mode
                        args.addElement(path);
                        args.addElement("1");

                        // request upload using "append"
                        FileMessage response = new FileMessage((byte) 1, "append", args,
                                file);

                        dispatchRequest(IoUtil.nextId(), response, null);
                    }
                    else
                    {
                        canvas.currentScreen.clearProgress();

                        canvas.currentScreen.addMenu(Lang.translate("Error"), Lang
                                .translate("Uploading failed."), 1);
                    }
                }
            }
            else if (StringUtil.equals(commandPath, "append"))
            {
                // finished uploading item to backend
                canvas.currentScreen.clearProgress();

                if (query.status == 0)
                {
                    // inform user about success
                    canvas.currentScreen.addMenu(Lang.translate("Information"), Lang
                            .translate("File uploaded to")
                                    + " "
                                    + ".pic" + " " + Lang.translate("folder") + ".",
                            1);
                }
                else
                {
                    canvas.currentScreen.addMenu(Lang.translate("Error"), Lang
                            .translate("Uploading failed."), 1);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception while handling a reply, such as an unexpected result type, is only
            // logged.
            MORANGE.instance.log.logLine("processFile: " + ex);
        }
    }

}
