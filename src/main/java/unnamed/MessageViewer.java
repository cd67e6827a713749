/*
 * Displays one EmailMessage in a single reusable viewer. show builds or reuses the static instance
 * and rebuilds its items from the message. appendBodyPart merges a further body fragment from the
 * server into the stored message and redraws the viewer when it is showing that message. The More
 * command sends the request for those fragments. Attachment rows open a small menu whose choices,
 * like reply, forward and delete, are handled in handleCommand. Message fields are read and
 * changed only between email.lock and email.unlock, and goBack clears the instance so the next
 * show constructs a fresh viewer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.email.I;

/**
 * Shows one email: header lines, body and attachments.
 */
public final class MessageViewer extends SmartView {

    /**
     * Set by the constructor and cleared by goBack; read by both static, synchronized entry
     * points.
     */
    private static MessageViewer instance;

    private EmailMessage email;

    /**
     * moreCommand stays null unless the stored body is shorter than its stated total; populate
     * resets it on every rebuild.
     */
    private Command replyCommand, forwardCommand, deleteCommand, moreCommand;

    /**
     * Shared menu entries, all of kind 0; openAction and downloadAction receive the chosen
     * attachment in their data field each time the attachment menu opens.
     */
    private MenuCommand openAction, downloadAction, cancelAction;

    public MessageViewer() {
        super(Lang.translate("Email"), null, false);
        instance = this;
        replyCommand = new Command(Lang.translate("Reply"), Command.SCREEN, 1);
        forwardCommand = new Command(Lang.translate("Forward"), Command.SCREEN, 2);
        deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 3);
        moreCommand = null;
        openAction = new MenuCommand(0, Lang.translate("Open"), Command.SCREEN, 0, null);
        downloadAction = new MenuCommand(0, Lang.translate("Download"), Command.SCREEN, 1, null);
        cancelAction = new MenuCommand(0, Lang.translate("Cancel"), Command.SCREEN, 2, null);
    }

    /**
     * Reuses the live viewer when there is one, so a second message replaces the content of the
     * same viewer.
     */
    public static synchronized void show(EmailMessage email) {
        MessageViewer viewer = instance;
        if (viewer == null) {
            viewer = new MessageViewer();
        }
        viewer.populate(email);
        viewer.show();
    }

    /** reply 3: [account, mail id, EmailBody] carrying the next part of a truncated body */
    public static synchronized void appendBodyPart(ProtocolMessage message) {
        MessageViewer viewer = instance;
        if (viewer != null) {
            // The progress notice is cleared before any check, so it goes away even when the reply
            // is malformed or matches no stored message.
            viewer.clearProgress();
        }
        Vector values = message.values;
        if (values == null || values.size() < 3) {
            return;
        }
        String account = (String) values.elementAt(0);
        EmailMessage email = EmailScreen.getInstance().findEmailById((String) values.elementAt(1));
        // The message's field 3 must equal the account in the reply; otherwise the fragment is
        // dropped.
        if (email == null || !StringUtil.equals(account, email.getString((byte) 3))) {
            return;
        }
        EmailBody part = (EmailBody) values.elementAt(2);
        email.lock();
        // A message with no body takes the fragment whole. Otherwise the texts are joined, and the
        // body's field 0 is updated only by a positive value from the fragment. Field 1 becomes
        // the joined length: a 1000-character body plus a 1000-character part ends with field 1 at
        // 2000.
        EmailBody body = email.body;
        if (body == null) {
            email.body = part;
        } else {
            body.text = StringUtil.nullToEmpty(body.text) + StringUtil.nullToEmpty(part.text);
            if (part.getInt((byte) 0) > 0) {
                body.putInt((byte) 0, part.getInt((byte) 0));
            }
            body.putInt((byte) 1, body.text.length());
        }
        // The merged message is stored before the lock is released.
        EmailScreen.getInstance().addToStore(email, true);
        email.unlock();
        // Redrawn only when this viewer still shows the very same message object; a viewer showing
        // another message keeps its content.
        if (viewer != null && viewer.email == email) {
            viewer.populate(email);
        }
    }

    /**
     * A null or empty value adds nothing, so absent headers leave no label row.
     */
    private void addField(String name, String value) {
        if (StringUtil.isEmpty(value)) {
            return;
        }
        super.addStyledEntry(name + ": ", 49, -1, 0xE7E7E7);
        super.addStyledEntry(value, 50, -1, 0xE7E7E7);
    }

    /**
     * The rebuild is bracketed by adjustSuspendDepth(false) and adjustSuspendDepth(true) and ends
     * with a single repaint request.
     */
    private void populate(EmailMessage email) {
        adjustSuspendDepth(false);
        super.clearItems();
        this.email = email;
        moreCommand = null;
        // Held across the whole rebuild so the header, body and attachment rows come from one
        // state of the message; appendBodyPart takes the same lock while merging.
        email.lock();
        String subject = email.getString((byte) 1);
        if (!StringUtil.isEmpty(subject)) {
            super.addStyledEntry(subject, 51, -1, 0xE7E7E7);
        }
        addField(Lang.translate("From"), email.getFromAddress());
        addField(Lang.translate("To"), email.getToText());
        addField(Lang.translate("Cc"), email.getCcText());
        long t = email.getLong((byte) 0);
        // A time of zero or less is treated as unset and adds no Time row.
        if (t > 0) {
            addField(Lang.translate("Time"), DateUtil.formatFull(t));
        }
        addField(Lang.translate("Status"), email.getStatusText());
        addHeaderItem();

        // The displayed text goes through toPlainText, while the length checks below use the raw
        // stored text.
        String text = email.body == null ? "" : StringUtil.toPlainText(StringUtil.nullToEmpty(email.body.text));
        if (!StringUtil.isEmpty(text)) {
            super.addSimpleEntry(text);
        }
        // The body's field 0 is read as the full length and the stored text length as what has
        // arrived. For example, total 5000 with 2000 stored adds the More command and a row saying
        // 2000 of 5000 characters.
        int total = email.body == null ? 0 : email.body.getInt((byte) 0);
        int shown = email.body == null ? 0 : StringUtil.nullToEmpty(email.body.text).length();
        if (shown < total) {
            moreCommand = new Command(Lang.translate("More"), Command.SCREEN, 0);
            addHeaderItem();
            super.addSimpleEntry(shown + Lang.translate(" characters shown, ") + total + Lang.translate(" characters in total."));
        }

        Vector attachments = email.attachments;
        if (attachments != null && !attachments.isEmpty()) {
            addHeaderItem();
            // Without the files service every attachment gets the generic mail attachment icon;
            // with it, the icon is chosen from the file name.
            FilesApi files = (FilesApi) ServiceRegistry.lookup("FilesInterface");
            for (int i = 0; i < attachments.size(); i++) {
                EmailAttachment att = (EmailAttachment) attachments.elementAt(i);
                String name = att.getString((byte) 1);
                Image icon = files == null ? Images.get(MailIcons.attachmentIcon) : files.getFileIcon(name);
                OptionItem item = new OptionItem(this, name, "", IoUtil.toKilobytes(att.getInt((byte) 0)) + "KB", 1, icon, null);
                // The attachment is kept as the row's data so activateItem can tell attachment
                // rows from the others.
                item.setData(att);
                super.addItem(item);
            }
        }
        email.unlock();
        adjustSuspendDepth(true);
        requestRepaint();
    }

    /**
     * The email is dropped before leaving and the static instance after it, so show and
     * appendBodyPart no longer reach this viewer.
     */
    public final void goBack() {
        this.email = null;
        super.goBack();
        instance = null;
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    /**
     * Reply is offered only for messages in the received state; More is passed as it stands, null
     * when the body is complete.
     */
    public final void populateCommands(Vector commands) {
        if (email == null) {
            return;
        }
        if (email.isReceivedState()) {
            addCommandSorted(commands, replyCommand);
        }
        addCommandSorted(commands, forwardCommand);
        addCommandSorted(commands, deleteCommand);
        addCommandSorted(commands, moreCommand);
    }

    /**
     * An attachment row is always consumed here. With no files service the tap does nothing.
     * Otherwise a menu offers Open, Download (only when FileApiLoader reports support) and Cancel.
     */
    public final boolean activateItem(Widget item) {
        if (item != null && item.data instanceof EmailAttachment) {
            EmailAttachment att = (EmailAttachment) item.data;
            if (ServiceRegistry.lookup("FilesInterface") == null) {
                return true;
            }
            Vector cmds = new Vector();
            openAction.data = att;
            cmds.addElement(openAction);
            if (FileApiLoader.isSupported()) {
                downloadAction.data = att;
                cmds.addElement(downloadAction);
            }
            cmds.addElement(cancelAction);
            addMenu(Lang.translate("Attachment"), Lang.translate("Select an action") + "\n[" + att.getString((byte) 1) + "]", null, cmds, 0);
            return true;
        }
        return super.activateItem(item);
    }

    public final boolean handleCommand(Command command) {
        // Any open menu is dismissed first, whatever command arrived.
        dismissMenu();
        // Read once into a local so every later step uses the same message even if goBack clears
        // the field.
        EmailMessage email = this.email;
        if (email == null) {
            return false;
        }
        if (command == replyCommand) {
            EmailScreen.getInstance().replyToEmail(email, false);
        } else if (command == forwardCommand) {
            EmailScreen.getInstance().forwardEmail(email);
        } else if (command == deleteCommand) {
            addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
        } else if (command == moreCommand) {
            // Nothing is sent when requireOnline returns false. Request 3 carries the message's
            // field 3 (the account that appendBodyPart matches), its field 0, the length already
            // held and EmailScreen.maxSize.
            if (requireOnline()) {
                Vector params = new Vector();
                params.addElement(email.getString((byte) 3));
                params.addElement(email.getString((byte) 0));
                email.lock();
                params.addElement(new Integer(email.body == null ? 0 : StringUtil.nullToEmpty(email.body.text).length()));
                email.unlock();
                params.addElement(new Integer(EmailScreen.maxSize));
                showNotice(Lang.translate("Loading"));
                EmailScreen.getInstance().sendRequest(null, new ProtocolMessage((byte) 3, params), 0);
            }
        } else if (command instanceof MenuCommand) {
            MenuCommand menuCommand = (MenuCommand) command;
            // Kind 0 covers the three attachment entries; Cancel, a missing files service or
            // missing attachment data simply close the menu. Kind 2 deletes the message and leaves
            // the viewer, kind 3 is consumed with no action, kind 4 clears the progress notice,
            // and any other kind is reported unhandled.
            switch (menuCommand.kind) {
                case 0: {
                    FilesApi files = (FilesApi) ServiceRegistry.lookup("FilesInterface");
                    if (files != null && menuCommand.data instanceof EmailAttachment && command != cancelAction) {
                        EmailAttachment att = (EmailAttachment) menuCommand.data;
                        // Both actions pass the attachment's fields 0 and 1 and its int field 0,
                        // the value shown in KB on the row, and run only when requireOnline
                        // returns true.
                        if (command == openAction) {
                            if (requireOnline()) {
                                files.openFile(att.getString((byte) 0), att.getString((byte) 1), att.getInt((byte) 0));
                            }
                        } else if (command == downloadAction) {
                            if (requireOnline()) {
                                files.downloadFile(att.getString((byte) 0), att.getString((byte) 1), att.getInt((byte) 0));
                            }
                        }
                    }
                    return true;
                }
                case 2:
                    EmailScreen.getInstance().deleteItem(email, true);
                    goBack();
                    return true;
                case 3:
                    return true;
                case 4:
                    clearProgress();
                    return true;
            }
            return false;
        } else {
            return false;
        }
        return true;
    }
}
