/*
 * Shows one chat conversation, built from a ChatSession, as a scrolling view of text and smiley
 * items. Every line goes through addMessage, which picks a color and prefix from the sender,
 * renders the line with appendFormattedText and also appends it to ChatRecordsScreen. Menu
 * commands, the fire key, left and right keys and horizontal swipes drive writing, ending the
 * chat, history, smileys, pictures and moving between the sessions held by ChatRootScreen. The
 * hasMessages flag, set on the first sent or received message, decides whether leaving the screen
 * closes the session and whether End chat is offered.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import morange.component.chat.I;

public final class ChatScreen extends SmartView
    implements TextListener, ResultListener, PictureListener
{

    /**
     * Uses the contact's display name as the title and picks the icon from current presence, so
     * the session and its contact must be non-null here.
     */
    public ChatScreen(ChatSession chatSession)
    {
        super(chatSession.contact.getDisplayName(), Images.get(Images.chatIcon), true);
        session = chatSession;
        updateOnlineIcon();
    }

    /**
     * The gray icon is chosen only when the contact is both missing from ChatRootScreen's items
     * and reported offline; in every other case the colored icon is shown.
     */
    private void updateOnlineIcon()
    {
        if(ChatRootScreen.getInstance().findItem(session.contact) == null && !session.contact.isOnline())
            showOfflineIcon();
        else
            showOnlineIcon();
    }

    /**
     * Saves the history first, then drops the session from ChatRootScreen's pending set and closes
     * it.
     */
    private void closeSession()
    {
        session.saveHistory();
        ChatRootScreen.getInstance().removePending(session);
        session.close();
    }

    /**
     * Does nothing unless this view is current. A chat in which no message was ever sent or
     * received has its unsaved lines cleared and its session closed, so an empty conversation is
     * discarded; a chat with messages keeps its session open.
     */
    public final void goBack()
    {
        if(!isCurrent())
        {
            return;
        } else
        {
            deactivateBase();
            if(!hasMessages)
            {
                session.unsavedLines.removeAllElements();
                closeSession();
            }
            return;
        }
    }

    private void markHasMessages()
    {
        if(hasMessages)
            return;
        hasMessages = true;
    }

    /**
     * Clears the session's unread state before the base activation runs.
     */
    public final void onActivate()
    {
        session.setUnread(false);
        super.onActivate();
    }

    public final void onOffline()
    {
        // Status lines use MESSAGE_MARK, so they get the green ". " prefix and do not count as
        // messages for hasMessages.
        addMessage(MESSAGE_MARK, (new StringBuffer()).append(session.contact.getDisplayName()).append(" ").append(Lang.translate("is offline.")).toString());
        showOfflineIcon();
    }

    public final void onOnline()
    {
        addMessage(MESSAGE_MARK, (new StringBuffer()).append(session.contact.getDisplayName()).append(" ").append(Lang.translate("is online.")).toString());
        showOnlineIcon();
    }

    /**
     * Keeps the title and switches to the gray icon; the online field always matches the icon last
     * set.
     */
    private void showOfflineIcon()
    {
        online = false;
        setTitleAndIcon(title, Images.getGray(Images.chatIcon));
        requestRepaint();
    }

    private void showOnlineIcon()
    {
        online = true;
        setTitleAndIcon(title, Images.get(Images.chatIcon));
        requestRepaint();
    }

    /**
     * Splits text into plain runs and smiley images and adds them to frame as items, bracketed by
     * the two adjustSuspendDepth calls and followed by a single repaint request. The first item
     * added (the prefix if there is one) gets 1 as its fourth argument, later items 0. Example:
     * prefix " > " and text "hi :) ok" add " > ", "hi ", the ":)" image and " ok".
     */
    public static void appendFormattedText(SmartView frame, int color, String prefix, String text)
    {
        frame.adjustSuspendDepth(false);
        boolean first = true;
        if(!StringUtil.isEmpty(prefix))
        {
            frame.addItem(new PlainTextItem(frame, prefix, 1, color, -1));
            first = false;
        }
        int segmentStart = 0;
        for(int k = 0; k < text.length(); k++)
        {
            char c = text.charAt(k);
            // Every smiley code starts with ':', ';' or '(', so other characters skip the table
            // scan.
            if(c != ':' && c != ';' && c != '(')
                continue;
            int smileyIndex = SmileyItem.findSmileyAt(text, k);
            if(smileyIndex < 0)
                continue;
            // Flushes the plain text collected since the last smiley before adding the image.
            if(k > segmentStart)
                frame.addItem(new PlainTextItem(frame, text.substring(segmentStart, k), first ? 1 : 0, color, -1));
            first = false;
            // The smiley strip is a row of 14-pixel cells, so index i is cut from x = i * 14; for
            // example ";)" at index 5 uses x 70.
            frame.addItem(new ImageItem(frame, SmileyItem.smileyCodes[smileyIndex], Images.get(Images.smileysIcon), 0, null, true, smileyIndex * 14, 0, 14, 14));
            // Moves k to the last character of the code so that, with the loop's k++, scanning
            // resumes right after it: "(H)" found at k = 4 leaves k = 6 and segmentStart = 7.
            k += SmileyItem.smileyCodes[smileyIndex].length() - 1;
            segmentStart = k + 1;
        }

        // Adds any trailing plain text; when no smiley was found the whole text is reused without
        // a substring. Empty text with no prefix adds nothing.
        if(segmentStart < text.length())
        {
            frame.addItem(new PlainTextItem(frame, segmentStart != 0 ? text.substring(segmentStart) : text, first ? 1 : 0, color, -1));
        }
        frame.adjustSuspendDepth(true);
        frame.requestRepaint();
    }

    /**
     * The sender chooses the style: null gives gray with no prefix, MESSAGE_MARK green with ". ",
     * the empty-string literal (passed by accept for typed text) Colors.incomingColor with " < ",
     * and any other object blue with " > ". The check against "" compares references, so only that
     * literal takes the third branch. The prefixed line also goes to ChatRecordsScreen, and only
     * the last two kinds count as messages.
     */
    public final void addMessage(Object sender, String text)
    {
        int color;
        String prefix;
        if(sender == null)
        {
            color = 0xcccccc;
            prefix = "";
        } else
        if(sender == MESSAGE_MARK)
        {
            color = 0x008800;
            prefix = ". ";
        } else
        if(sender == "")
        {
            color = Colors.incomingColor;
            prefix = " < ";
        } else
        {
            color = 0xff;
            prefix = " > ";
        }
        appendFormattedText(this, color, prefix, text);
        ChatRecordsScreen.getInstance();
        ChatRecordsScreen.appendLine(session, (new StringBuffer()).append(prefix).append(text).toString());
        if(sender != null && sender != MESSAGE_MARK)
            markHasMessages();
    }

    public final String getHelpText()
    {
        return I.getTitle();
    }

    /**
     * Closes any open menu first, then dispatches; returns false only for commands not handled
     * here.
     */
    public final boolean handleCommand(Command command)
    {
        boolean handled = false;
        dismissMenu();
        if(command == writeCommand)
            writeMessage();
        else
        if(command == endChatCommand)
        {
            // The index is read before the session is closed, and afterwards the root shows
            // whichever session it then holds at that index, or the view leaves through the base
            // goBack when none remain.
            int i = ChatRootScreen.getInstance().indexOfView(session);
            closeSession();
            session = null;
            if(ChatRootScreen.getInstance().viewCount() > 0)
                ChatRootScreen.getInstance().showSessionAt(i, this, 1);
            else
                super.goBack();
        } else
        if(command == historyCommand)
            ChatRecordsScreen.getInstance().openRecord(session.contact.getString((byte)0));
        else
        if(command == smileysCommand)
            showSmileyPicker();
        else
        if(command == sendPictureCommand)
            SnapshotSupport.createCapture().capturePicture(this);
        else
        if(command == jumpToBottomCommand)
            scrollToEnd();
        else
        if(command == friendDetailsCommand)
        {
            // Needs the contact's tag and a registered ContactInterface service.
            if(session != null && session.contact != null && session.contact.tag != null)
                ((ContactApi)ServiceRegistry.lookup("ContactInterface")).showFriendDetails(session.contact.tag);
        } else
            return handled;
        handled = true;
        return handled;
    }

    /**
     * Requires requireOnline plus a session with a contact. A text box addressed to the contact
     * opens, with this screen as its listener, when the contact has no account or the account
     * status is 2; otherwise an offline notice is shown.
     */
    private void writeMessage()
    {
        if(!requireOnline() || session == null || session.contact == null)
        {
            return;
        } else
        {
            if(session.contact.account == null || session.contact.account.status == 2)
                (new ValueTextBox((new StringBuffer()).append(Lang.translate("Write to")).append(" ").append(session.contact.getDisplayName()).toString(), null, 500)).open(this);
            else
                addMenu(Lang.translate("Information"), Lang.translate("You are offline."), 1);
            return;
        }
    }

    /**
     * The menu is rebuilt on each call, so End chat appears only after a message and Jump to
     * bottom only while the view is not at its end; the picture, smileys and friend details
     * entries depend on camera support, a loaded smiley strip and the contact service.
     */
    public final void populateCommands(Vector commands)
    {
        if(SnapshotSupport.isSnapshotSupported())
            BaseScreen.addCommandSorted(commands, sendPictureCommand);
        BaseScreen.addCommandSorted(commands, historyCommand);
        BaseScreen.addCommandSorted(commands, super.closeCommand);
        if(!isAtEnd())
            BaseScreen.addCommandSorted(commands, jumpToBottomCommand);
        if(hasMessages)
            BaseScreen.addCommandSorted(commands, endChatCommand);
        BaseScreen.addCommandSorted(commands, writeCommand);
        if(Images.get(Images.smileysIcon) != Images.emptyImage)
            BaseScreen.addCommandSorted(commands, smileysCommand);
        BaseScreen.addCommandSorted(commands, separatorCommand);
        if(session.contact.tag != null && ServiceRegistry.lookup("ContactInterface") != null)
            BaseScreen.addCommandSorted(commands, friendDetailsCommand);
    }

    /**
     * Ignores null data or image. Pictures over 0x7a120 bytes (500,000) are refused with a prompt
     * offering camera settings; smaller ones are sent through the session.
     */
    public final void onPictureTaken(byte data[], Image image)
    {
        if(data != null && image != null)
        {
            if(data.length > 0x7a120)
            {
                Vector commands = new Vector();
                commands.addElement(cameraSettingsCommand);
                commands.addElement(MenuCommand.cancelCommand);
                addMenu(Lang.translate("Reminder"), Lang.translate("Picture is too big. Please change camera setting."), null, commands, 0);
            } else
            {
                session.sendPhoto(data, image);
                return;
            }
        }
    }

    public final void onPointerPressed(int x, int y)
    {
        // Records where the press started so the release can measure horizontal travel.
        lastDragX = x;
        super.onPointerPressed(x, y);
    }

    /**
     * A drag longer than half the screen width switches chat: leftward moves to step +1, rightward
     * to -1. Example on a 240-pixel screen: press at 200, release at 60 travels -140, past -120,
     * so step 1. Resetting lastDragX to -1 makes a release without a recorded press do nothing.
     */
    public final void onPointerReleased(int x, int y)
    {
        int threshold = BaseScreen.screenWidth / 2;
        if(lastDragX >= 0)
            if(x - lastDragX < -threshold)
                switchChat(1);
            else
            if(x - lastDragX > threshold)
                switchChat(-1);
        lastDragX = -1;
        super.onPointerReleased(x, y);
    }

    /**
     * Only with two or more sessions: shows the session at this one's index plus step, passing 2
     * for a backward step and 1 for a forward one, and reports whether a switch was requested.
     */
    private boolean switchChat(int step)
    {
        if(ChatRootScreen.getInstance().viewCount() > 1)
        {
            ChatRootScreen.getInstance().showSessionAt(ChatRootScreen.getInstance().indexOfView(session) + step, this, step < 0 ? 2 : 1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fire opens the writer; left and right switch chats when there is more than one session and
     * otherwise fall through to the base key handling.
     */
    public final boolean handleKey(int keyCode)
    {
        int action = BaseScreen.gameAction(keyCode);
        if(action == Canvas.FIRE)
        {
            writeMessage();
            return true;
        }
        if(action == Canvas.LEFT)
        {
            if(switchChat(-1))
                return true;
        } else
        if(action == Canvas.RIGHT)
            if(switchChat(1))
                return true;
        return super.handleKey(keyCode);
    }

    /**
     * Empty input is dropped; the text is shown locally as an own message before the session sends
     * it.
     */
    public final void accept(String text)
    {
        if(StringUtil.isEmpty(text))
        {
            return;
        } else
        {
            markHasMessages();
            addMessage("", text);
            session.sendMessage(text);
            return;
        }
    }

    /**
     * Receives the smiley picker's choice and sends its code as a message; an empty selection does
     * nothing.
     */
    public final void onResult(Vector selection)
    {
        if(selection.isEmpty())
        {
            return;
        } else
        {
            accept(((SmileyItem)selection.elementAt(0)).smileyCode);
            return;
        }
    }

    /**
     * One item per code, each cut from the shared strip at the same 14-pixel steps used by
     * appendFormattedText.
     */
    private void showSmileyPicker()
    {
        Vector smileys = new Vector();
        for(int i = 0; i < SmileyItem.smileyCodes.length; i++)
            smileys.addElement(new SmileyItem(SmileyItem.smileyCodes[i], Images.get(Images.smileysIcon), i * 14, 0, 14, 14));

        new ChoiceScreen(this, Lang.translate("Select a smiley"), smileys, false, false).show();
    }

    /**
     * With two or more sessions, draws a centred row of dots along the bottom, using the tinted
     * dot for pending sessions and a gray frame around the current one. Each slot is dotWidth + 2
     * wide, and if the current dot would sit within 2 pixels of an edge the whole row shifts.
     * Example: width 100, 8-pixel dots, 20 sessions, current 0: startX = (100 - 200) / 2 = -50, so
     * the row moves right by 52 to start at 2.
     */
    public final void paintContent(Graphics g)
    {
        super.paintContent(g);
        ChatRootScreen root = ChatRootScreen.getInstance();
        int count = root.viewCount();
        if(count <= 1)
            return;
        int current = root.indexOfView(session);
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        Image dot = Images.get(ChatIcons.indicatorIcon);
        Image pendingDot = Images.get(ChatIcons.tintedIndicatorIcon);
        int dotWidth = dot.getWidth();
        int dotHeight = dot.getHeight();
        int startX = (width - (dotWidth + 2) * count) / 2;
        int dotY = height - dotHeight - 2;
        int currentX = startX + current * (dotWidth + 2);
        if(currentX < 2)
            startX += 2 - currentX;
        if(currentX > (width - 2) - dotWidth)
            startX -= currentX - ((width - 2) - dotWidth);
        for(int index = 0; index < count; index++)
        {
            // Removes the horizontal translation so dot positions are measured from the
            // untranslated origin.
            int x = (startX + index * (dotWidth + 2)) - g.getTranslateX();
            Image image = root.isPending(root.getSessionAt(index)) ? pendingDot : dot;
            g.drawImage(image, x, dotY, 0);
            if(index == current)
            {
                g.setColor(0x888888);
                g.drawRect(x - 1, dotY - 1, dotWidth + 1, dotHeight + 1);
            }
        }

    }

    /**
     * Sentinel sender for status lines, recognised only by identity in addMessage.
     */
    public static final Object MESSAGE_MARK = new Object();
    private static Command writeCommand;
    private static Command sendPictureCommand;
    private static Command smileysCommand;
    private static Command jumpToBottomCommand;
    private static Command separatorCommand;
    private static Command endChatCommand;
    private static Command historyCommand;
    private static Command friendDetailsCommand;
    private ChatSession session;
    public boolean online = true;
    /**
     * Only ever set to true, on the first sent or received message.
     */
    private boolean hasMessages = false;
    private static Command cameraSettingsCommand;
    /**
     * -1 means no press has been recorded.
     */
    private int lastDragX = -1;

    static 
    {
        writeCommand = new Command(Lang.translate("Write"), Command.SCREEN, 0);
        sendPictureCommand = new Command(Lang.translate("Send a picture"), Command.SCREEN, 1);
        smileysCommand = new Command(Lang.translate("Smileys"), Command.SCREEN, 2);
        jumpToBottomCommand = new Command(Lang.translate("Jump to bottom"), Command.SCREEN, 3);
        separatorCommand = new Command("-", Command.SCREEN, 4);
        endChatCommand = new Command(Lang.translate("End chat"), Command.SCREEN, 5);
        historyCommand = new Command(Lang.translate("History"), Command.SCREEN, 6);
        friendDetailsCommand = new Command(Lang.translate("Friend details"), Command.SCREEN, 7);
        cameraSettingsCommand = new MenuCommand(0, Lang.translate("Camera settings"), Command.SCREEN, 0, null);
    }
}
