/*
 * Builds and runs the email compose screen: composeInMode fills the recipient, subject and body
 * fields from a new message, a reply source or a saved draft, then show either opens the contact
 * picker or focuses the next empty field. Contact and file pickers call back into
 * onContactSelected and onFileChosen, which fill the target field and the shared attachments
 * vector. Send checks the recipients, then run builds an EmailMessage with makeEmail, stores it
 * through saveEmail and hands it to EmailScreen on a new thread. Save and the close prompt store a
 * draft instead. The dirty flag, set on any item focus, decides whether closing asks to save.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.email.I;

public final class ComposeEmailForm extends SmartView
        implements ContactSelectionListener, FileChooserListener, Runnable {
    private OptionList accountChoice;
    private TextItem toField;
    private TextItem ccField;
    private TextItem bccField;
    private TextItem subjectField;
    private TextItem bodyField;
    /**
     * Holds the quoted text of the message being answered; when set, no account chooser is built,
     * makeEmail takes the account and reference id from sourceEmail, and run sends with request
     * kind 2.
     */
    private PlainTextItem originalMessage;
    private PlainTextItem attachmentsLabel;
    /**
     * Field that the next contact picked from the picker is appended to; onContactSelected adds
     * nothing to a field when this is none of To, Cc or Bcc.
     */
    private TextItem pickTargetField;
    private Command addToCommand;
    private Command addCcCommand;
    private Command addBccCommand;
    private Command sendCommand;
    private Command addAttachmentCommand;
    private Command clearAttachmentsCommand;
    private Command saveDraftCommand;
    private EmailMessage sourceEmail;
    /**
     * Attachments for the outgoing message; null and empty both mean none, and makeEmail hands
     * this same vector to the message rather than a copy.
     */
    private Vector attachments;
    /**
     * Maps an address chosen in the contact picker to its display name, so getRecipients can
     * attach the name; addresses typed by hand find no entry and get a null name.
     */
    private Hashtable contactNames = new Hashtable();
    /**
     * Mode passed to composeInMode; run only updates the source message's status after sending
     * when this is 1.
     */
    private byte composeMode = 0;
    /**
     * Set by any item focus and cleared by a successful saveEmail; while set, closing asks whether
     * to save a draft.
     */
    private boolean dirty = false;

    public ComposeEmailForm() {
        super(Lang.translate("Compose Email"), null, false);

        // Priorities 1 to 7 order these commands with Send first, since MIDP treats lower priority
        // values as more important.
        this.sendCommand = new Command(Lang.translate("Send"), Command.SCREEN, 1);
        this.saveDraftCommand = new Command(Lang.translate("Save"), Command.SCREEN, 2);
        this.addToCommand = new Command(Lang.translate("Add To"), Command.SCREEN, 3);
        this.addCcCommand = new Command(Lang.translate("Add Cc"), Command.SCREEN, 4);
        this.addBccCommand = new Command(Lang.translate("Add Bcc"), Command.SCREEN, 5);
        this.addAttachmentCommand = new Command(Lang.translate("Add attachment"), Command.SCREEN, 6);
        this.clearAttachmentsCommand = new Command(Lang.translate("Clear attachments"), Command.SCREEN, 7);
    }

    /**
     * Composes in mode 0, so sending does not change the source message's status.
     */
    public final void compose(String to, String toName, String cc, String subject, Object body, Vector attachmentTriples, EmailMessage source) {
        composeInMode(to, toName, cc, subject, body, attachmentTriples, source, (byte) 0);
    }

    /**
     * body is either the body text or a Vector whose element 0 is the quoted original text and
     * optional element 1 the body text; attachmentTriples is a flat list of id, name and size
     * groups. Items are created, added in display order, then the form is shown.
     */
    public final void composeInMode(String to, String toName, String cc, String subject, Object body, Vector attachmentTriples, EmailMessage source, byte mode) {
        // Paired with adjustSuspendDepth(true) at the end, bracketing all the item building that
        // comes before show.
        super.adjustSuspendDepth(false);
        this.composeMode = mode;

        this.sourceEmail = source;
        String bccText = null;
        Vector accounts;
        // A draft brings back its own Cc, Bcc and attachments
        if (source != null) {
            // Status byte 4 is the value this form stores for drafts through the Save command and
            // the close prompt.
            if (source.getByte((byte) 0) == 4) {
                cc = source.getCcText();
                bccText = source.getBccText();
                this.attachments = source.attachments;
            }
        }

        String bodyText = "";
        if ((body instanceof String)) {
            bodyText = (String) body;
        } else if ((body instanceof Vector)) {
            accounts = (Vector) body;
            String originalText;
            // A non-empty quoted text creates originalMessage, which switches the form to reply
            // behaviour here, in makeEmail and in run.
            if (!StringUtil.isEmpty(originalText = (String) accounts.elementAt(0))) {
                this.originalMessage = new PlainTextItem(this, originalText);
            }

            if (accounts.size() > 1) {
                bodyText = (String) accounts.elementAt(1);
            }
        }

        // Only a message without quoted text gets an account chooser; a reply keeps the account of
        // sourceEmail.
        if (this.originalMessage == null) {
            accounts = EmailAccounts.getInstance().widgets;
            // An address stored under EMAIL_ plus the user name goes first, then each configured
            // account's address; for example a stored address and two accounts give three options,
            // with the accounts at positions 1 and 2.
            String savedAddress = ConfigStore.loadConfig("EMAIL_" + MORANGE.instance.userName);

            String[] accountAddresses;
            int offset;
            if ((StringUtil.isEmpty(savedAddress))) {
                accountAddresses = new String[accounts.size()];
                offset = 0;
            } else {
                accountAddresses = new String[accounts.size() + 1];
                accountAddresses[0] = savedAddress;
                offset = 1;
            }

            for (int i = 0; i < accounts.size(); i++) {
                accountAddresses[(offset + i)] = ((EmailAccount) accounts.elementAt(i)).getString((byte) 0);
            }

            if (accountAddresses.length > 0) {
                int initialIndex = 0;
                // The last used position is reused only when it lies inside this list, otherwise
                // the first option is selected.
                if (EmailScreen.lastEmailbox < accountAddresses.length)
                    initialIndex = EmailScreen.lastEmailbox;
                this.accountChoice = new OptionList(this, Lang.translate("Email account"), accountAddresses, null, initialIndex);
            }
        }

        // An empty body becomes four newlines; addGreeting compares against this exact value to
        // tell that the body is still untouched.
        if (StringUtil.isEmpty(bodyText))
            bodyText = "\n\n\n\n";
        String[] labels = {Lang.translate("To"),
                Lang.translate("Cc"),
                Lang.translate("Bcc"),
                Lang.translate("Subject")};
        // Width of the widest of the four labels, passed to each header field so their values line
        // up in one column.
        int columnWidth = StringUtil.maxWidth(labels, font);

        this.toField =
                new TextItem(this, Lang.translate("To"), null, to, EmailScreen.maxSize, TextField.EMAILADDR, true, columnWidth);
        this.ccField =
                new TextItem(this, Lang.translate("Cc"), null, cc, EmailScreen.maxSize, TextField.EMAILADDR, true, columnWidth);
        this.bccField =
                new TextItem(this, Lang.translate("Bcc"), null, bccText, EmailScreen.maxSize, TextField.EMAILADDR, true, columnWidth);
        this.subjectField =
                new TextItem(this, Lang.translate("Subject"), null, subject, EmailScreen.maxSize, TextField.ANY, true, columnWidth);
        this.attachmentsLabel = new PlainTextItem(this, "");
        this.bodyField = new TextItem(this, null, Lang.translate("Email Body"), bodyText, EmailScreen.maxSize, TextField.ANY, false, 0);

        // Runs after bodyField exists, because the greeting is written into it.
        addGreeting(toName);

        // Attachments come as triples of file id, name and size
        if (attachmentTriples != null) {
            // Integer division drops an incomplete trailing group; for example 7 elements yield 2
            // attachments and the 7th element is ignored.
            for (int i = 0; i < attachmentTriples.size() / 3; i++) {
                String fileId = (String) attachmentTriples.elementAt(3 * i);
                String fileName = (String) attachmentTriples.elementAt(3 * i + 1);
                Integer size = (Integer) attachmentTriples.elementAt(3 * i + 2);
                addAttachment(new EmailAttachment(fileId, fileName, size.intValue()));
            }
        }

        updateAttachmentsLabel();

        // Cc and Bcc stay hidden while empty; the Add Cc and Add Bcc commands reveal them.
        this.ccField.setVisible(!StringUtil.isEmpty(cc));
        this.bccField.setVisible(!StringUtil.isEmpty(bccText));
        if (this.accountChoice != null) {
            addItem(this.accountChoice);
            addHeaderItem();
        }
        addItem(this.toField);
        addItem(this.ccField);
        addItem(this.bccField);
        addItem(this.subjectField);
        addItem(this.attachmentsLabel);
        addHeaderItem();
        addItem(this.bodyField);
        if (this.originalMessage != null) {
            // The quoted original follows the body under a separator line.
            addSimpleEntry(new StringBuffer().append("--- ").append(Lang.translate("Original Message")).append(" ---\n").toString());
            addItem(this.originalMessage);
        }
        super.adjustSuspendDepth(true);
        show();
    }

    public final void show() {
        // With no To address yet the contact picker opens first; previousScreen is recorded so
        // send can return to it, taking the canvas's current screen when the display is showing
        // the shared canvas.
        if ((StringUtil.isEmpty(this.toField.value))) {
            this.previousScreen = MORANGE.instance.display.getCurrent();
            if (this.previousScreen == canvas) {
                this.previousScreen = BaseScreen.canvas.currentScreen;
            }
            this.pickTargetField = this.toField;
            // The form is shown directly when the picker could not be opened.
            if (!pickContacts())
                super.show();
        } else {
            super.show();
            // With a recipient present, focus goes to the subject if it is empty, else to the
            // body.
            focusNextField();
        }
    }

    /**
     * Returns false when no ContactInterface service is registered, otherwise the picker's own
     * result; picks arrive in onContactSelected.
     */
    private boolean pickContacts() {
        ContactApi source = (ContactApi) ServiceRegistry.lookup("ContactInterface");
        if (source == null)
            return false;
        return source.pickContact(this);
    }

    /**
     * Does nothing without a FilesInterface service; a chosen file arrives in onFileChosen.
     */
    private void pickAttachment() {
        FilesApi action = (FilesApi) ServiceRegistry.lookup("FilesInterface");
        if (action == null)
            return;

        action.chooseFile(this);
    }

    private void focusNextField() {
        if ((StringUtil.isEmpty(this.subjectField.value)))
            selectItem(this.subjectField);
        else
            selectItem(this.bodyField);
    }

    /**
     * Hides the label when there are no attachments, otherwise lists names (string field 1) joined
     * by semicolons, for example Attachments: a.jpg;b.txt for two entries.
     */
    private void updateAttachmentsLabel() {
        if ((this.attachments == null) || (this.attachments.isEmpty())) {
            this.attachmentsLabel.setDisplayText(null);
            this.attachmentsLabel.setVisible(false);
        } else {
            this.attachmentsLabel.setVisible(true);
            Vector names = new Vector();
            for (int i = 0; i < this.attachments.size(); i++)
                names.addElement(((EmailAttachment) this.attachments.elementAt(i)).getString((byte) 1));
            StringBuffer buf = new StringBuffer();
            buf = buf.append(Lang.translate("Attachments")).append(": ").append(StringUtil.join(names, ";"));
            this.attachmentsLabel.setDisplayText(buf.toString());
        }
        startPreparing();
    }

    /**
     * Drops the list instead of emptying it; null and empty are treated alike everywhere in this
     * form.
     */
    private void clearAttachments() {
        this.attachments = null;
        updateAttachmentsLabel();
    }

    /**
     * Creates the list on the first attachment.
     */
    private void addAttachment(EmailAttachment entry) {
        if (this.attachments == null)
            this.attachments = new Vector();
        this.attachments.addElement(entry);
        updateAttachmentsLabel();
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    /**
     * Attachment commands appear only when a FilesInterface service is registered, and Clear
     * attachments only while at least one attachment exists.
     */
    public final void populateCommands(Vector cmds) {
        BaseScreen.addCommandSorted(cmds, this.sendCommand);
        BaseScreen.addCommandSorted(cmds, this.addToCommand);
        BaseScreen.addCommandSorted(cmds, this.addCcCommand);
        BaseScreen.addCommandSorted(cmds, this.addBccCommand);
        BaseScreen.addCommandSorted(cmds, this.closeCommand);
        BaseScreen.addCommandSorted(cmds, this.saveDraftCommand);
        if (ServiceRegistry.lookup("FilesInterface") != null) {
            BaseScreen.addCommandSorted(cmds, this.addAttachmentCommand);
            if ((this.attachments != null) && (!this.attachments.isEmpty())) {
                BaseScreen.addCommandSorted(cmds, this.clearAttachmentsCommand);
            }
        }
    }

    private Vector getRecipients(TextItem item) {
        Vector result = new Vector();
        ContactApi source = (ContactApi) ServiceRegistry.lookup("ContactInterface");
        try {
            DelimitedTokenizer tokens = new DelimitedTokenizer(StringUtil.normalize(item.value), " ,;");
            while (tokens.hasMoreElements()) {
                String address;
                if ((StringUtil.isEmpty(address = tokens.nextToken())))
                    continue;
                result.addElement(new EmailContact(address, (String) this.contactNames.get(address)));
                if (source != null)
                    source.addContact(null, address, null, null, null, false);
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine(new StringBuffer().append("getRecipientList: ").append(e).toString());
        }
        return result;
    }

    /**
     * Builds a message with a fresh id, the given status byte, recipients, body, subject, current
     * time and attachments. Returns null if any step throws, after logging it.
     */
    private EmailMessage makeEmail(byte status) {
        try {
            EmailMessage result = new EmailMessage(-1);
            result.setString((byte) 0, IoUtil.nextId());
            if (this.originalMessage != null) {
                // A reply reuses the source's reference id, or the source's own id when it has
                // none, so a reply to a reply keeps pointing at the first message.
                String referenceId = ((this.sourceEmail))
                        .getReferenceId();
                if (StringUtil.isEmpty(referenceId))
                    referenceId = ((this.sourceEmail))
                            .getString((byte) 0);
                result.setReferenceId(referenceId);
                // The reply goes out from the same account (string field 3) as the source.
                result.setString((byte) 3, this.sourceEmail.getString((byte) 3));
            } else if ((this.accountChoice != null) && (this.accountChoice.getOptionCount() > 0)) {
                int index;
                // With no selection the account field stays unset.
                if ((index = this.accountChoice.selectedIndex) >= 0) {
                    result.setString((byte) 3, this.accountChoice.getOption(index));
                }
                // Remember the chosen account for the next email
                if (index != EmailScreen.lastEmailbox) {
                    EmailScreen.lastEmailbox = index;
                    ConfigStore.saveConfig(EmailScreen.keyLastEmailbox, String.valueOf(index));
                }
            }
            // Callers pass 5 when sending and 4 when saving a draft.
            result.setByte((byte) 0, status);
            result.setTo(getRecipients(this.toField));
            result.setCc(getRecipients(this.ccField));
            result.setBcc(getRecipients(this.bccField));

            EmailBody body = new EmailBody();
            body.text = this.bodyField.value;
            result.body = body;

            result.setString((byte) 1, this.subjectField.value);
            result.setLong((byte) 0, System.currentTimeMillis());
            // The message shares this vector, so attachments added to the form afterwards also
            // appear in it.
            result.attachments = this.attachments;
            return result;
        } catch (Exception ex) {
            MORANGE.instance.log.logLine(new StringBuffer().append("makeEmail: ").append(ex).toString());
        }
        return null;
    }

    private void send() {
        // At least one of To, Cc and Bcc must be filled; otherwise a reminder is shown and nothing
        // is sent.
        if ((StringUtil.isEmpty(this.toField.value)) && (StringUtil.isEmpty(this.ccField.value)) && (StringUtil.isEmpty(this.bccField.value))) {
            addMenu(Lang.translate("Reminder"), Lang.translate("Please fill in recipient address."), 1);
            return;
        }
        // Guest users may not send attachments; they get the premium reminder instead.
        if (((this.attachments != null) && (!this.attachments.isEmpty()))
                && (MORANGE.instance.isGuest())) {
            showPremiumReminder(Lang.translate("send Email attachments."));
            return;
        }

        // The email list is shown first, returning to the navigator when the email screen is its
        // selected item, else to the screen recorded in show.
        EmailScreen.getInstance().showWithPrevious((MORANGE.instance
                .navigator.selectedItem == EmailScreen.getInstance()) ? MORANGE.instance
                .navigator
                : this.previousScreen);

        // Building, storing and sending the message continue in run on a new thread.
        new Thread(this).start();
    }

    /**
     * Stores the outgoing message with status 5 before requesting the send. The request kind is 1
     * for a new message and 2 for a reply, where the source's reference id comes before the
     * message in the parameters.
     */
    public final void run() {
        EmailMessage message = makeEmail((byte) 5);
        saveEmail(message);
        Vector params = new Vector();
        byte kind;
        if (this.originalMessage == null) {
            kind = 1;
        } else {
            kind = 2;
            params.addElement(message.getReferenceId());
        }
        params.addElement(message);
        EmailScreen.getInstance().sendRequest(message
                .getString((byte) 0), new ProtocolMessage(kind, params), 1);
        // In mode 1 a received source message is switched to status 2 and stored again, unless it
        // is a draft (status 4) or already has status 2.
        if ((this.composeMode == 1) && (this.sourceEmail != null) &&
                (this.sourceEmail
                        .isReceivedState())) {
            if ((this.sourceEmail
                    .getByte((byte) 0) == 4))
                return;
            if ((this.sourceEmail
                    .getByte((byte) 0) == 2))
                return;
            this.sourceEmail
                    .setByte((byte) 0, (byte) 2);
            EmailScreen.getInstance().addToStore(this.sourceEmail, false);
        }
    }

    /**
     * Stores the message, adds it to the email list and deletes the source when it was a draft, so
     * the new copy takes its place; on an exception it is logged and dirty stays set.
     */
    private void saveEmail(EmailMessage email) {
        try {
            EmailScreen.getInstance().addToStore(email, true);
            EmailScreen.getInstance().addEmail(email);
            if ((this.sourceEmail != null) &&
                    (this.sourceEmail.getByte((byte) 0) == 4)) {
                EmailScreen.getInstance().deleteItem(this.sourceEmail, false);
            }
            this.dirty = false;
        } catch (Exception ex) {
            MORANGE.instance.log.logLine(new StringBuffer().append("saveEmail: ").append(ex).toString());
        }
    }

    /**
     * Returns true for commands handled here and false for any other, so the caller can process
     * those.
     */
    public final boolean handleCommand(Command cmd) {
        if (cmd == this.addToCommand) {
            this.pickTargetField = this.toField;
            pickContacts();
        } else if (cmd == this.addCcCommand) {
            this.pickTargetField = this.ccField;
            this.ccField.setVisible(true);
            pickContacts();
        } else if (cmd == this.addBccCommand) {
            this.pickTargetField = this.bccField;
            this.bccField.setVisible(true);
            pickContacts();
        } else if (cmd == this.closeCommand) {
            // Unsaved changes raise a Save as draft prompt; its answer comes back as a MenuCommand
            // handled below.
            if (this.dirty) {
                addMenu(Lang.translate("Reminder"), Lang.translate("Save as draft?"), 14);
            } else
                goBack();
        } else if (cmd == this.addAttachmentCommand)
            pickAttachment();
        else if (cmd == this.clearAttachmentsCommand)
            clearAttachments();
        else if (cmd == this.sendCommand)
            send();
        else if (cmd == this.saveDraftCommand) {
            // Saving keeps the form open and, on success, clears dirty.
            saveEmail(makeEmail((byte) 4));
            addMenu(Lang.translate("Information"), Lang.translate("Saved."), 0);
        } else {
            if ((cmd instanceof MenuCommand)) {
                MenuCommand menuCmd = (MenuCommand) cmd;
                // Kind 2 saves a draft and leaves; kind 3 leaves without saving.
                if (menuCmd.kind == 2) {
                    saveEmail(makeEmail((byte) 4));
                    goBack();
                    return true;
                }
                if (menuCmd.kind == 3) {
                    goBack();
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A null name, or a body that is neither empty nor the four-newline placeholder, leaves the
     * body alone. For example the name Ann with the placeholder body gives Hi Ann, then a newline,
     * then the placeholder.
     */
    private void addGreeting(String senderName) {
        if (senderName == null)
            return;
        String sig = this.bodyField.value;
        if ((!StringUtil.isEmpty(senderName)) && ((StringUtil.isEmpty(sig)) || (sig.equals("\n\n\n\n")))) {
            StringBuffer buf = new StringBuffer();
            buf.append(Lang.translate("Hi ")).append(senderName).append(Lang.translate(",")).append("\n").append(sig);
            this.bodyField.setValue(buf.toString());
            startPreparing();
        }
    }

    /**
     * Any focus counts as an edit, so merely moving between fields makes closing ask about a
     * draft.
     */
    public final void onItemFocused(Widget item) {
        this.dirty = true;
    }

    /**
     * Lets the file chooser offer files only, not folders.
     */
    public final boolean acceptsEntry(boolean isFolder) {
        if (!isFolder)
            return true;
        return false;
    }

    public final void onFileChosen(String fileId, String fileName, int size, boolean isFolder) {
        if (isFolder)
            return;
        addAttachment(new EmailAttachment(fileId, fileName, size));
    }

    /**
     * Contacts without an email address are not offered.
     */
    public final boolean accepts(String email) {
        if (!StringUtil.isEmpty(email))
            return true;
        return false;
    }

    public final void onContactSelected(String email, String name) {
        if ((StringUtil.isEmpty(email)))
            return;
        this.contactNames.put(email, name);
        if ((this.pickTargetField == this.toField) || (this.pickTargetField == this.ccField) ||
                (this.pickTargetField == this.bccField)) {
            String content = this.pickTargetField.value;
            if ((this.pickTargetField == this.toField) &&
                    (StringUtil.isEmpty(content))) {
                addGreeting(name);
            }
            String value = (StringUtil.isEmpty(content)) ? email : content + "," + email;
            this.pickTargetField.setValue(value);
            startPreparing();
        }
        focusNextField();
    }
}
