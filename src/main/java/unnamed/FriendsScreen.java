/*
 * Keeps the user's friend list screen, the user's own profile and the set of online friends in
 * sync with server messages that come through the network dispatcher on type 14. The single
 * instance registers with the dispatcher and the indicator bar when it is built, and dispose()
 * removes both registrations. Incoming TypedRecords are dispatched by type to chat, full-sync,
 * delete, merge, search and picture handlers. mergeFriend is the shared path that updates the
 * stored item, the online list, the chat presence and the dashboard rows. Chat and email are
 * reached through ServiceRegistry lookups, and the call is skipped when a service is absent.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.contact.I;

public final class FriendsScreen extends ItemListScreen
    implements MessageHandler, TextListener, Indicator
{

    /**
     * The constructor assigns this field itself, which is why getInstance can return it after a
     * bare "new".
     */
    public static FriendsScreen instance;
    private MORANGE app;
    public static short pictureWidth = 160;
    public static short pictureHeight = 120;
    private Command separatorCommand;
    private Command helpCommand;
    public Vector dashboardRows;
    /**
     * Online friends are kept in the order they came online, and refreshMenu walks the list from
     * the end, so the most recent ones are shown first.
     */
    private Vector onlineFriends;
    /**
     * Set by updateUnread while another screen is current, and cleared in onActivate; it drives
     * both the indicator icon and invoke().
     */
    private boolean hasNewFriends;
    /**
     * The user's own entry is held here rather than in the widgets list; extractOwnProfile and
     * syncFriends move it out of the list.
     */
    public Friend ownProfile;

    private FriendsScreen()
    {
        super(Lang.translate("Friends"), -1);
        onlineFriends = new Vector();
        hasNewFriends = false;
        instance = this;
        app = MORANGE.instance;
        dashboardRows = null;
        // Replaces the inherited "new item" command with an "Add friend" label but keeps the
        // inherited priority, so its place in the menu stays the same.
        super.newItemCmd = new Command(Lang.translate("Add friend"), Command.SCREEN, super.newItemCmd.getPriority());
        // Priorities are set relative to backCmd, so the separator and Help are placed just before
        // Back when populateCommands sorts them.
        separatorCommand = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 2);
        helpCommand = new Command(Lang.translate("Help"), Command.SCREEN, super.backCmd.getPriority() - 1);
        // Type 14 is the same channel that sendRequest uses, so replies to this screen's requests
        // come back to onMessage.
        app.networkManager.dispatcher.addProcessor(14, this);
        BaseScreen.addIndicator(this);
    }

    public final void dispose()
    {
        app.networkManager.dispatcher.removeProcessor(14, this);
        BaseScreen.removeIndicator(this);
    }

    public static synchronized FriendsScreen getInstance()
    {
        if (instance == null)
            new FriendsScreen();
        return instance;
    }

    public final String getHelpText()
    {
        return I.getTitle();
    }

    public final void populateCommands(Vector vector)
    {
        BaseScreen.addCommandSorted(vector, separatorCommand);
        BaseScreen.addCommandSorted(vector, helpCommand);
    }

    public final void onActivate()
    {
        super.onActivate();
        hasNewFriends = false;
    }

    private void showHelp() { ResourceTextScreen s = new ResourceTextScreen((new StringBuffer()).append(Lang.translate("Help")).append(" [").append(getBaseTitle()).append("]").toString(), Images.get(Images.helpIcon) );
        s.loadResource("/contact/helpFriends.txt"); }

    /**
     * Receives the ID typed into the box that onRefresh opens. An empty input is ignored.
     */
    public final void accept(String name)
    {
        if (StringUtil.isEmpty(name))
        {
            return;
        }
        else
        {
            // 64 is '@'. A bare name such as "bob" gets app.domain appended, or
            // Lang.defaultEmailDomain when app.domain is empty; a name that already contains '@'
            // or already ends in the default domain is kept as it is.
            if (name.indexOf(64) < 0 && !StringUtil.endsWith(name, Lang.defaultEmailDomain))
                name = (new StringBuffer()).append(name).append(StringUtil.isEmpty(app.domain) ? Lang.defaultEmailDomain : app.domain).toString();
            Friend newFriend = new Friend(-1);
            newFriend.setString((byte)0, name);
            addFriend(newFriend);
            return;
        }
    }

    public final boolean handleCommand(Command cmd)
    {
        if (cmd == helpCommand)
        {
            showHelp();
            return true;
        }
        return false;
    }

    /**
     * Removes the friend from the store, the list and the online set. Only when notifyServer is
     * true does it send a type-8 request with the friend's int field 0. Server-initiated deletes
     * in onMessage and syncFriends pass false, so they send nothing back.
     */
    public final void deleteItem(BaseItem item, boolean notifyServer)
    {
        if (item == null || !(item instanceof Friend))
            return;
        Friend friend = (Friend)item;
        removeFromStore(friend);
        removeItem(friend);
        onlineFriends.removeElement(friend);
        if (notifyServer)
        {
            Vector values = new Vector();
            values.addElement(new Integer(friend.getInt((byte)0)));
            sendRequest((byte)8, values, null, 0);
        }
    }

    public final void onItemSelected(BaseItem item)
    {
        if (item == null || !(item instanceof Friend))
            return;
        FriendScreen.openFriend((Friend)item, true);
    }

    public static void sendEmail(Friend friend)
    {
        if (friend == null)
            return;
        EmailService emailService = (EmailService)ServiceRegistry.lookup("EmailInterface");
        if (emailService == null)
            return;
        emailService.composeEmail(friend.getString((byte)1), friend.getString((byte)2), null, null, null, null);
    }

    /**
     * A chat session is created once and its id cached on the friend. On first use startChat
     * always runs, but the window is opened and presence is pushed only when show is true; later
     * calls just reopen the existing session if show is true.
     */
    public static void openChat(Friend friend, boolean show)
    {
        if (friend == null)
            return;
        ChatApi chat = (ChatApi)ServiceRegistry.lookup("ChatInterface");
        if (chat == null)
            return;
        Object chatId = friend.chatId;
        if (chatId == null)
        {
            chatId = chat.createSession(friend.getString((byte)0),friend.getFullName(), friend.isOnline(), friend);
            friend.chatId = chatId;
            if (show)
            {
                chat.open(chatId);
                chat.setOnline(chatId, friend.isOnline());
            }
            chat.startChat(chatId);
        }
        else if (show)
        {
            chat.open(chatId);
        }
    }

    public final BaseItem createItem(int id)
    {
        return new Friend(id);
    }

    public final void onRefresh()
    {
        if (requireOnline())
        {
            new ValueTextBox(Lang.translate("Please input a Morange ID:"), "", 100).open(this);
        }
    }

    /**
     * Wraps the type code and value list in a TypedRecord and sends it on channel 14 with the
     * given tag and store mode.
     */
    public final void sendRequest(byte type, Vector values, String requestTag, int storeMode)
    {
        TypedRecord record = new TypedRecord(type, values);
        app.networkManager.sendRequest(requestTag, 14, storeMode, record, null);
    }

    /**
     * Sets bit 0 of byte field 1, which updateUnread reads as "already acknowledged", persists the
     * friend, then sends a type-5 request with its id.
     */
    public final void approveFriend(Friend friend)
    {
        friend.setByte((byte)1, (byte)(friend.getByte((byte)1) | 1));
        addToStore(friend, false);
        Vector values = new Vector();
        values.addElement(new Integer(friend.getInt((byte)0)));
        sendRequest((byte)5, values, null, 0);
    }

    /**
     * The parent is set before findItem runs. A duplicate only produces a message. A new friend
     * gets bit 0 of byte field 1 set, so updateUnread never counts it as new, and a type-4 request
     * carrying its string field 0 is sent.
     */
    public final void addFriend(Friend friend)
    {
        friend.parent = this;
        if (findItem(friend) != null)
        {
            BaseScreen.canvas.currentScreen.addMenu(Lang.translate("Add friend"), Lang.translate("This friend is already in your list."), 1);
            return;
        }
        addItem(friend);
        friend.setByte((byte)1, (byte)(friend.getByte((byte)1) | 1));
        Vector values = new Vector();
        values.addElement(friend.getString((byte)0));
        sendRequest((byte)4, values, null, 0);
        BaseScreen.canvas.currentScreen.addMenu(Lang.translate("Add friend"), Lang.translate("Friend added."), 1);
        refreshView();
    }

    /**
     * A linear scan under the widgets lock. It returns null when no friend has the id, and
     * deleteItem ignores a null item.
     */
    private Friend findFriendById(int id)
    {
        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                Friend friend = (Friend)widgets.elementAt(i);
                if (friend.getInt((byte)0) == id)
                    return friend;
            }

        }
        return null;
    }

    /**
     * Matches on string field 3, not on field 0, which is the field that isOwnProfile and accept
     * use.
     */
    public final Friend findFriendByName(String name)
    {
        if (StringUtil.isEmpty(name))
            return null;
        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                Friend friend = (Friend)widgets.elementAt(i);
                if (StringUtil.equals(friend.getString((byte)3), name))
                    return friend;
            }

        }
        return null;
    }

    public final void requestFriendList()
    {
        sendRequest((byte)2, null, null, 0);
    }

    /**
     * The stored list can contain the user's own entry, so it is pulled out right after the base
     * load.
     */
    public final void loadFromStore()
    {
        super.loadFromStore();
        extractOwnProfile();
    }

    /**
     * The first profile seen is adopted as it is. Later ones are merged in only when they are
     * complete. The result is persisted either way.
     */
    private void setOwnProfile(Friend friend)
    {
        if (ownProfile == null)
            ownProfile = friend;
        else
        if (friend.isComplete())
            ownProfile.mergeFrom(friend);
        addToStore(ownProfile, false);
    }

    /**
     * The loop stops at the first match, because removeItem changes the widgets list that it is
     * indexing.
     */
    private void extractOwnProfile()
    {
        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                Friend friend = (Friend)widgets.elementAt(i);
                if (isOwnProfile(friend))
                {
                    removeItem(friend);
                    setOwnProfile(friend);
                    break;
                }
            }

        }
    }

    /**
     * The online friends are copied first because mergeFriend removes and re-adds items in
     * widgets, which would shift the indexes of a live walk. Each copy gets byte field 0 cleared,
     * then mergeFriend refreshes its online entry, chat presence and the view.
     */
    public final void markAllOffline()
    {
        Vector onlineFriendsCopy = new Vector();
        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                Friend friend = (Friend)widgets.elementAt(i);
                if (friend.isOnline())
                    onlineFriendsCopy.addElement(friend);
            }

        }
        for (int i = 0; i < onlineFriendsCopy.size(); i++)
        {
            Friend friend = (Friend)onlineFriendsCopy.elementAt(i);
            friend.setByte((byte)0, (byte)0);
            mergeFriend(friend);
        }

        refreshMenu();
    }

    public final String getBaseTitle()
    {
        return Lang.translate("Friends");
    }

    /**
     * Does nothing when no dashboard rows are attached. A status text, unless cancelled, takes the
     * first row. Otherwise the rows list online friends newest first, with the last row kept for
     * "More": 4 rows and 5 online friends give friends 4, 3 and 2, then "More". index stays 0 only
     * with a single row, which then shows a count such as "5 " plus the pluralized "New friend".
     */
    public final void refreshMenu()
    {
        Vector menu = dashboardRows;
        if (menu == null)
            return;
        TextRow.resetAll(menu);
        if (cancelled || StringUtil.isEmpty(status))
        {
            if (onlineFriends.isEmpty())
                TextRow.getItem(menu, 0).setItem(Lang.translate("No friends online"), null, null, ContactRootScreen.getInstance(), 0);
            else
            {
                int index = 0;
                int cnt = onlineFriends.size();
                for (int i = cnt - 1; i >= 0 && index < menu.size() - 1; i--)
                {
                    Friend friend = (Friend)onlineFriends.elementAt(i);
                    TextRow.getItem(menu, index).setContent(friend.getTextAt(0), friend.getIcon(), friend.getBadge(), friend, ContactRootScreen.getInstance(), 0);
                    index++;
                }

                if (index == 0)
                    TextRow.getItem(menu, 0).setItem((new StringBuffer()).append(cnt).append(" ").append(StringUtil.pluralize(Lang.translate("New friend"), cnt)).toString(), null, null, ContactRootScreen.getInstance(), 0);
                else
                    TextRow.getItem(menu, index).setItem(Lang.translate("More"), null, null, ContactRootScreen.getInstance(), 1);
            }
        }
        else
        {
            TextRow.getItem(menu, 0).setItem(status, null, null, ContactRootScreen.getInstance(), 0);
        }
    }

    public final boolean hasOnlineFriends()
    {
        return !onlineFriends.isEmpty();
    }

    public final void openStore(String userName)
    {
        setStore(new DualRecordStore("MoFriend", userName));
    }

    /**
     * A row with no tag opens this screen; a row tagged with a Friend opens that friend's details.
     */
    public final void onMenuAction(TextRow item)
    {
        Object data = item.tag;
        if (data == null)
        {
            show();
            return;
        }
        if (data instanceof Friend)
        {
            onItemSelected((Friend)data);
        }
    }

    public final Image getIcon()
    {
        if (hasNewFriends)
            return Images.get(ContactIcons.indicatorIcon);
        else
            return null;
    }

    public final void invoke()
    {
        if (hasNewFriends)
            show();
    }

    /**
     * Every payload on this channel is parsed as a TypedRecord, whatever msgType says.
     */
    public final ServiceMessage readMessage(int msgType, InputStream in)
        throws IOException
    {
        return new TypedRecord(in);
    }

    /**
     * The items are [Integer friend id, Byte tag, byte[] payload]. Tag 0 appends decoded text and
     * tag 2 appends a decoded image; other tags are ignored. The second chatId check covers
     * openChat returning without creating a session.
     */
    private void handleChatMessage(Vector items)
    {
        if (items.isEmpty())
        {
            return;
        }
        else
        {
            Friend friend = findFriendById(((Integer)items.elementAt(0)).intValue());
            byte tag = ((Byte)items.elementAt(1)).byteValue();
            ChatApi chat;
            if (friend == null || (chat = (ChatApi)ServiceRegistry.lookup("ChatInterface")) == null)
                return;
            if (friend.chatId == null)
                openChat(friend, false);
            if (friend.chatId == null)
                return;
            if (tag == 0)
            {
                chat.appendText(friend.chatId, StringUtil.decode((byte[])items.elementAt(2)));
            } else
            if (tag == 2)
            {
                byte data[] = (byte[])items.elementAt(2);
                Image img = ImageLoader.decode(data, 0, data.length);
                chat.appendImage(friend.chatId, img, data);
            }
            return;
        }
    }

    /**
     * A friend counts as new only while this screen is not showing and byte field 1 is present
     * with bit 0 clear. approveFriend and addFriend both set that bit.
     */
    private void updateUnread(Friend friend)
    {
        if (!isCurrent() && friend.hasByte((byte)1) && (friend.getByte((byte)1) & 1) == 0)
            hasNewFriends = true;
    }

    public final boolean isOwnProfile(Friend friend)
    {
        return StringUtil.compare(app.userName, friend.getString((byte)0)) == 0;
    }

    /**
     * Element 0 of a full sync is the user's own profile, and the rest are merged one by one. Any
     * listed friend missing from the sync is then deleted locally without notifying the server,
     * and i-- re-checks the slot that the removal shifted. The stores stay open, and the suspend
     * depth is adjusted, for the whole batch.
     */
    private void syncFriends(Vector friends)
    {
        if (friends.isEmpty())
            return;
        adjustSuspendDepth(false);
        store.openStores();
        setOwnProfile((Friend)friends.elementAt(0));
        for (int i = 1; i < friends.size(); i++)
            mergeFriend((Friend)friends.elementAt(i));

        synchronized (widgets)
        {
            for (int i = 0; i < widgets.size(); i++)
            {
                Friend friend = (Friend)widgets.elementAt(i);
                if (ItemListScreen.findItem(friends, friend) == null)
                {
                    deleteItem(friend, false);
                    i--;
                }
            }

        }
        store.closeStores();
        adjustSuspendDepth(true);
        MORANGE.instance.navigator.refreshCurrentItem(false, false);
    }

    /**
     * New friends are added and stored. Known ones are merged, stored only when the incoming data
     * is complete, and removed and re-added so addItem places them again. Unread state, online
     * set, chat presence, dashboard rows and view are refreshed each time.
     */
    private void mergeFriend(Friend friend)
    {
        if (isOwnProfile(friend))
            return;
        Friend existing = (Friend)findItem(friend);
        if (existing == null)
        {
            addAndStoreItem(friend);
            existing = friend;
        } else
        {
            existing.mergeFrom(friend);
            if (friend.isComplete())
                addToStore(existing, false);
            removeItem(existing);
            addItem(existing);
            FriendScreen.refresh(existing);
        }
        updateUnread(existing);
        updateOnlineState(existing);
        Object chatId = existing.chatId;
        if (chatId != null)
        {
            ChatApi chat = (ChatApi)ServiceRegistry.lookup("ChatInterface");
            if (chat != null)
                chat.setOnline(chatId, existing.isOnline());
        }
        refreshMenu();
        refreshView();
    }

    /**
     * Removing before adding keeps each friend in the set at most once and moves a friend who is
     * still online to the newest end.
     */
    private void updateOnlineState(Friend friend)
    {
        onlineFriends.removeElement(friend);
        if (friend.isOnline())
            onlineFriends.addElement(friend);
    }

    /**
     * Types 6, 7 and 9 all merge a single friend record, and an empty item list for these types or
     * for type 8 is ignored. Any exception in a handler, for example a cast of an unexpected item,
     * is logged and the message is dropped.
     */
    public final void onMessage(String source, ServiceMessage message)
    {
        if (!IoUtil.checkTransferResult(message, this))
            return;
        try
        {
            TypedRecord typed = (TypedRecord)message;
            Vector items = typed.items;
            switch (typed.type)
            {
            case 1: // '\001'
                handleChatMessage(items);
                break;

            case 2: // '\002'
                syncFriends(items);
                break;

            case 8: // '\b'
                if (items.isEmpty())
                    return;
                deleteItem(findFriendById(((Integer)items.elementAt(0)).intValue()), false);
                break;

            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
                if (items.isEmpty()) return;
                mergeFriend((Friend)items.elementAt(0));
                break;

            case 12: // '\f'
                SearchResultsPage.onSearchResults(typed);
                break;

            case 28: // '\034'
                byte data[] = (byte[])items.elementAt(0);
                // An absent or zero-length picture leaves the current picture data unchanged.
                if (data == null || data.length == 0)
                    return;
                FriendScreen.setPictureData(data);
                break;
            }
        }
        catch (Exception e)
        {
            MORANGE.instance.log.logLine((new StringBuffer()).append("processFriend: ").append(e).toString());
        }
    }
}
