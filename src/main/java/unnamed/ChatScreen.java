package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.component.chat.I;

public final class ChatScreen extends SmartView
    implements TextListener, ResultListener, PictureListener
{

    public ChatScreen(ChatSession chatcontact)
    {
        super(chatcontact.account.getDisplayName(), Images.get(Images.chatIcon), true);
        chatContact = chatcontact;
        updateOnlineIcon();
    }

    private void updateOnlineIcon()
    {
        if(((ItemListScreen)ChatRootScreen.getInstance()).findItem(chatContact.account) == null && !chatContact.account.isFlagged())
            showOfflineIcon();
        else
            showOnlineIcon();
    }

    private void closeChatContact()
    {
        chatContact.register();
        ChatRootScreen.getInstance().removePending(chatContact);
        chatContact.close();
    }

    public final void goBack()
    {
        if(!((BaseScreen)this).isCurrent())
        {
            return;
        } else
        {
            deactivateBase();
            if(!sentMessage)
            {
                chatContact.pending.removeAllElements();
                closeChatContact();
            }
            return;
        }
    }

    private void refreshItems()
    {
        if(sentMessage)
            return;
        sentMessage = true;
    }

    public final void onActivate()
    {
        chatContact.setConnected(false);
        super.onActivate();
    }

    public final void onOffline()
    {
        addMessage(MESSAGE_MARK, (new StringBuffer()).append(chatContact.account.getDisplayName()).append(" ").append(Lang.translate("is offline.")).toString());
        showOfflineIcon();
    }

    public final void onOnline()
    {
        addMessage(MESSAGE_MARK, (new StringBuffer()).append(chatContact.account.getDisplayName()).append(" ").append(Lang.translate("is online.")).toString());
        showOnlineIcon();
    }

    private void showOfflineIcon()
    {
        online = false;
        ((SmartView)this).setTitleAndIcon(((BaseScreen)this).title, Images.getGray(Images.chatIcon));
        ((BaseScreen)this).requestRepaint();
    }

    private void showOnlineIcon()
    {
        online = true;
        ((SmartView)this).setTitleAndIcon(((BaseScreen)this).title, Images.get(Images.chatIcon));
        ((BaseScreen)this).requestRepaint();
    }

    public static void appendFormattedText(SmartView frame, int i, String s, String s1)
    {
        frame.adjustSuspendDepth(false);
        boolean flag = true;
        if(!StringUtil.isEmpty(s))
        {
            frame.addItem(new PlainTextItem(frame, s, 1, i, -1));
            flag = false;
        }
        int j = 0;
        for(int k = 0; k < s1.length(); k++)
        {
            char c = s1.charAt(k);
            if(c != ':' && c != ';' && c != '(')
                continue;
            int l = SmileyItem.findSmileyAt(s1, k);
            if(l < 0)
                continue;
            if(k > j)
                frame.addItem(new PlainTextItem(frame, s1.substring(j, k), flag ? (byte)1 : (byte)0, i, -1));
            flag = false;
            frame.addItem(new ImageItem(frame, SmileyItem.smileyCodes[l], Images.get(Images.smileysIcon), (byte)0, null, true, l * 14, 0, 14, 14));
            k += SmileyItem.smileyCodes[l].length() - 1;
            j = k + 1;
        }

        if(j < s1.length())
        {
            String s2 = j != 0 ? ((String) (s1.substring(j))) : s1;
            frame.addItem(new PlainTextItem(frame, s2, flag ? (byte)1 : (byte)0, i, -1));
        }
        frame.adjustSuspendDepth(true);
        ((BaseScreen)frame).requestRepaint();
    }

    public final void addMessage(Object obj, String s)
    {
        int i;
        String s1;
        if(obj == null)
        {
            i = 0xcccccc;
            s1 = "";
        } else
        if(obj == MESSAGE_MARK)
        {
            i = 0x008800;
            s1 = ". ";
        } else
        if(obj == "")
        {
            i = Colors.incomingColor;
            s1 = " < ";
        } else
        {
            i = 0xff;
            s1 = " > ";
        }
        appendFormattedText(this, i, s1, s);
        ChatRecordsScreen.getInstance();
        ChatRecordsScreen.appendLine(chatContact, (new StringBuffer()).append(s1).append(s).toString());
        if(obj != null && obj != MESSAGE_MARK)
            refreshItems();
    }

    public final String getHelpText()
    {
        return I.getTitle();
    }

    public final boolean handleCommand(Command command)
    {
        boolean flag = false;
        dismissMenu();
        if(command == writeCommand)
            writeMessage();
        else
        if(command == endChatCommand)
        {
            int i = ChatRootScreen.getInstance().indexOfView(chatContact);
            closeChatContact();
            chatContact = null;
            if(ChatRootScreen.getInstance().viewCount() > 0)
                ChatRootScreen.getInstance().onSelect(i, this, 1);
            else
                super.goBack();
        } else
        if(command == historyCommand)
            ChatRecordsScreen.getInstance().addRecord(chatContact.account.getString((byte)0));
        else
        if(command == smileysCommand)
            showSmileyPicker();
        else
        if(command == sendPictureCommand)
            SnapshotSupport.createCapture().capturePicture(this);
        else
        if(command == jumpToBottomCommand)
            ((SmartView)this).scrollToEnd();
        else
        if(command == friendDetailsCommand)
        {
            if(chatContact != null && chatContact.account != null && chatContact.account.tag != null)
                ((ContactApi)ServiceRegistry.lookup("ContactInterface")).showFriendDetails(chatContact.account.tag);
        } else
            return flag;
        flag = true;
        return flag;
    }

    private void writeMessage()
    {
        if(!((BaseScreen)this).requireOnline() || chatContact == null || chatContact.account == null)
        {
            return;
        } else
        {
            if(chatContact.account.group == null || chatContact.account.group.status == 2)
                (new ValueTextBox((new StringBuffer()).append(Lang.translate("Write to")).append(" ").append(chatContact.account.getDisplayName()).toString(), null, (short)500)).open(this);
            else
                ((BaseScreen)this).addMenu(Lang.translate("Information"), Lang.translate("You are offline."), (byte)1);
            return;
        }
    }

    public final void populateCommands(Vector vector)
    {
        if(SnapshotSupport.isSnapshotSupported())
            BaseScreen.addCommandSorted(vector, sendPictureCommand);
        BaseScreen.addCommandSorted(vector, historyCommand);
        BaseScreen.addCommandSorted(vector, super.closeCommand);
        if(!((SmartView)this).isAtEnd())
            BaseScreen.addCommandSorted(vector, jumpToBottomCommand);
        if(sentMessage)
            BaseScreen.addCommandSorted(vector, endChatCommand);
        BaseScreen.addCommandSorted(vector, writeCommand);
        if(Images.get(Images.smileysIcon) != Images.emptyImage)
            BaseScreen.addCommandSorted(vector, smileysCommand);
        BaseScreen.addCommandSorted(vector, separatorCommand);
        if(chatContact.account.tag != null && ServiceRegistry.lookup("ContactInterface") != null)
            BaseScreen.addCommandSorted(vector, friendDetailsCommand);
    }

    public final void onPictureTaken(byte data[], Image image)
    {
        if(data != null && image != null)
        {
            if(data.length > 0x7a120)
            {
                Vector vector = new Vector();
                vector.addElement(cameraSettingsCommand);
                vector.addElement(MenuCommand.cancelCommand);
                ((BaseScreen)this).addMenu(Lang.translate("Reminder"), Lang.translate("Picture is too big. Please change camera setting."), null, vector, 0);
            } else
            {
                chatContact.sendPhoto(data, image);
                return;
            }
        }
    }

    public final void onPointerPressed(int i, int j)
    {
        lastDragX = i;
        super.onPointerPressed(i, j);
    }

    public final void onPointerReleased(int i, int j)
    {
        int k = BaseScreen.screenWidth / 2;
        if(lastDragX >= 0)
            if(i - lastDragX < -k)
                switchChat(1);
            else
            if(i - lastDragX > k)
                switchChat(-1);
        lastDragX = -1;
        super.onPointerReleased(i, j);
    }

    private boolean switchChat(int i)
    {
        if(ChatRootScreen.getInstance().viewCount() > 1)
        {
            ChatRootScreen.getInstance().onSelect(ChatRootScreen.getInstance().indexOfView(chatContact) + i, this, i < 0 ? 2 : 1);
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean handleKey(int i)
    {
        int j = BaseScreen.gameAction(i);
        if(j == 8)
        {
            writeMessage();
            return true;
        }
        if(j == 2)
        {
            if(switchChat(-1))
                return true;
        } else
        if(j == 5)
            if(switchChat(1))
                return true;
        return super.handleKey(i);
    }

    public final void accept(String s)
    {
        if(StringUtil.isEmpty(s))
        {
            return;
        } else
        {
            refreshItems();
            addMessage("", s);
            chatContact.sendMessage(s);
            return;
        }
    }

    public final void onResult(Vector vector)
    {
        if(vector.isEmpty())
        {
            return;
        } else
        {
            accept(((SmileyItem)vector.elementAt(0)).smileyCode);
            return;
        }
    }

    private void showSmileyPicker()
    {
        Vector vector = new Vector();
        for(int i = 0; i < SmileyItem.smileyCodes.length; i++)
            vector.addElement(new SmileyItem(SmileyItem.smileyCodes[i], Images.get(Images.smileysIcon), i * 14, 0, 14, 14));

        ((SmartView)new ChoiceScreen(this, Lang.translate("Select a smiley"), vector, false, false)).show();
    }

    public final void paintContent(Graphics g)
    {
        super.paintContent(g);
        ChatRootScreen chatrootscreen = ChatRootScreen.getInstance();
        int i = chatrootscreen.viewCount();
        if(i <= 1)
            return;
        int j = chatrootscreen.indexOfView(chatContact);
        int k = g.getClipWidth();
        int l = g.getClipHeight();
        Image image = Images.get(ChatIcons.indicatorIcon);
        Image image1 = Images.get(ChatIcons.tintedIndicatorIcon);
        int i1 = image.getWidth();
        int j1 = image.getHeight();
        int k1 = (k - (i1 + 2) * i) / 2;
        int l1 = l - j1 - 2;
        int i2 = k1 + j * (i1 + 2);
        if(i2 < 2)
            k1 += 2 - i2;
        if(i2 > (k - 2) - i1)
            k1 -= i2 - ((k - 2) - i1);
        for(int j2 = 0; j2 < i; j2++)
        {
            int k2 = (k1 + j2 * (i1 + 2)) - g.getTranslateX();
            Image image2 = chatrootscreen.isPending(chatrootscreen.getItemAt(j2)) ? image1 : image;
            g.drawImage(image2, k2, l1, 0);
            if(j2 == j)
            {
                g.setColor(0x888888);
                g.drawRect(k2 - 1, l1 - 1, i1 + 1, j1 + 1);
            }
        }

    }

    public static final Object MESSAGE_MARK = new Object();
    private static Command writeCommand;
    private static Command sendPictureCommand;
    private static Command smileysCommand;
    private static Command jumpToBottomCommand;
    private static Command separatorCommand;
    private static Command endChatCommand;
    private static Command historyCommand;
    private static Command friendDetailsCommand;
    private ChatSession chatContact;
    public boolean online = true;
    private boolean sentMessage = false;
    private static Command cameraSettingsCommand;
    private int lastDragX = -1;

    static 
    {
        writeCommand = new Command(Lang.translate("Write"), 1, 0);
        sendPictureCommand = new Command(Lang.translate("Send a picture"), 1, 1);
        smileysCommand = new Command(Lang.translate("Smileys"), 1, 2);
        jumpToBottomCommand = new Command(Lang.translate("Jump to bottom"), 1, 3);
        separatorCommand = new Command("-", 1, 4);
        endChatCommand = new Command(Lang.translate("End chat"), 1, 5);
        historyCommand = new Command(Lang.translate("History"), 1, 6);
        friendDetailsCommand = new Command(Lang.translate("Friend details"), 1, 7);
        cameraSettingsCommand = new MenuCommand((byte)0, Lang.translate("Camera settings"), ((byte) (1)), 0, null);
    }
}
