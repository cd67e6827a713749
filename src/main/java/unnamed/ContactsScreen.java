/*
 * Keeps the phone's contact list as a lazily created single screen, and merges into it both
 * contacts imported from the phone book and batches of contacts received from the server. An
 * import runs as a background job: runJob may build a name/email index, opens the phone book and
 * waits on a token while the importer calls onPhoneContact once per contact to add or merge it.
 * Server messages for processor id 9 are parsed by readMessage and applied by processBatch through
 * onMessage, matching by server id and falling back to findItem. Local adds and deletes send
 * one-contact requests back. A selection listener puts the screen into a pick-one mode used by
 * other screens.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.contact.I;

/** View and edit phone contacts. Sync with server. */
public final class ContactsScreen extends ItemListScreen implements MessageHandler, PhoneContactListener {
	/**
	 * Set by the constructor and cleared by dispose; getInstance builds a new screen whenever it
	 * is null.
	 */
	public static ContactsScreen instance;
	/**
	 * Identity marker used both as menu data and as the async job item; handleCommand and runJob
	 * compare it by reference, so confirming the import dialog starts the import.
	 */
	private final static Object importToken = new Object();

	private MORANGE app;

	private Command writeEmailCommand, selectCommand;
	private Command separatorCommand, importCommand, recommendCommand, helpSeparatorCommand, helpCommand;

	/** Used in calling screen to handle selected item. */
	private ContactSelectionListener selectionListener;

	/**
	 * Non-null only during an import that had enough free memory. It maps both the email and the
	 * name strings to the existing Contact, so one contact can appear under two keys.
	 */
	private Hashtable contactIndex;
	/**
	 * Reset at the start of each import; their sum is what the status line shows.
	 */
	private int importedCount, mergedCount;

	private ContactsScreen() {
		super(Lang.translate("Contacts"), -1);
		instance = this;
		app = MORANGE.instance;

		openCmd = new Command(Lang.translate("Open"), Command.SCREEN, 1);
		writeEmailCommand = new Command(Lang.translate("Write email"), Command.SCREEN, 2);
		// Priorities from Back's value minus 5 to minus 1 fix the order of these five commands
		// relative to each other and keep them next to Back.
		separatorCommand = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 5);
		// Stays null on phones without PIM support, so handleCommand can never match it there.
		importCommand = PimSupport.isPimAvailable() ? new Command(Lang.translate("Import"), Command.SCREEN, super.backCmd.getPriority() - 4) : null;
		recommendCommand = new Command(Lang.translate("Recommend Morange"), Command.SCREEN, super.backCmd.getPriority() - 3);
		helpSeparatorCommand = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 2);
		helpCommand = new Command(Lang.translate("Help"), Command.SCREEN, super.backCmd.getPriority() - 1);

		selectCommand = new Command(Lang.translate("Select"), Command.SCREEN, 0);
		super.searchCmd = null;
		// dispose removes this registration using the same id 9.
		app.networkManager.dispatcher.addProcessor(9, this);
	}

	public final void dispose() {
		app.networkManager.dispatcher.removeProcessor(9, this);
		instance = null;
	}

	public static synchronized ContactsScreen getInstance() {
		if (instance == null) {
			new ContactsScreen();
		}
		return instance;
	}

	public final BaseItem createItem(int id) {
		return new Contact(id);
	}

	/** Import callback. Called once for each phone contact. */
	public final void onPhoneContact(String name, String email, String mobile, String office, String home) {
		// A null in any field drops the whole phone contact; empty strings still pass.
		if (name == null || email == null || mobile == null || office == null || home == null) {
			return;
		}
		BaseItem imported = new Contact(-1);
		// Field codes are the same ones read elsewhere in this class: 1 email, 2 name, 3 mobile, 4
		// home, 5 office.
		imported.setString((byte) 2, name);
		imported.setString((byte) 1, email);
		imported.setString((byte) 3, mobile);
		imported.setString((byte) 5, office);
		imported.setString((byte) 4, home);

		// Use hash table for fast lookup
		Contact cntct = null;
		// Without the index, findItem is used. With it, the name lookup wins over the email
		// lookup: a phone contact "Ann" merges into the existing "Ann" even if that contact has a
		// different email.
		if (contactIndex == null) {
			cntct = (Contact) this.findItem(imported);
		}
		else {
			if (!StringUtil.isEmpty(name)) {
				cntct = (Contact) contactIndex.get(name);
			}
			if (cntct == null && !StringUtil.isEmpty(email)) {
				cntct = (Contact) contactIndex.get(email);
			}
		}
		// An unmatched contact is stored as new and counted as imported. A matched one is updated
		// in place, written back with flag true, and counted as merged.
		if (cntct == null) {
			this.addAndStoreItem(imported);
			importedCount++;
		}
		else {
			cntct.copyFrom(imported);
			this.addToStore(cntct, true);
			mergedCount++;
		}
		setStatus(Lang.translate("Importing phone contacts") + " (" + (importedCount + mergedCount) + ")");
	}

	/** Import phone contacts when the import token is confirmed. */
	public final void runJob(Object item) {
		// Only the import token is handled here; any other job goes to the superclass.
		if (item == importToken) {
			if (!PimSupport.isPimAvailable()) {
				return;
			}
			Object progressToken = new Object();
			ContactImporter importer = PimSupport.createContactImporter();
			if (importer == null) {
				return;
			}
			importedCount = 0;
			mergedCount = 0;
			// Collecting garbage first makes the free-memory reading more meaningful. The index is
			// built only above 100 bytes per existing contact, so 500 contacts need more than
			// 50000 bytes free.
			System.gc();
			long memFree = Runtime.getRuntime().freeMemory();
			if (memFree > super.widgets.size() * 100) {
				contactIndex = new Hashtable(); // Use hash table for fast lookup
				synchronized (super.widgets) {
					for (int i = 0; i < super.widgets.size(); i++) {
						Contact entry = (Contact) super.widgets.elementAt(i);
						String email = entry.getString((byte) 1);
						String name = entry.getString((byte) 2);
						if (!StringUtil.isEmpty(email)) {
							contactIndex.put(email, entry);
						}
						if (!StringUtil.isEmpty(name)) {
							contactIndex.put(name, entry);
						}
					}
				}
			}
			// Stores are opened once for the whole import and closed again on both the failure
			// path and the normal path below.
			super.store.openStores();
			importer.prepare(this, progressToken);
			showProgress(Lang.translate("Preparing. Please be patient."));
			boolean opened = importer.openPhoneBook();
			clearProgress();
			// On failure the importer's state selects the error text shown, and the index is
			// dropped.
			if (!opened) {
				super.store.closeStores();
				contactIndex = null;
				addMenu(Lang.translate("Error"), IoUtil.getString(ContactImporter.STATUS_MESSAGES, importer.getState()), 1);
				return;
			}
			showProgress(Lang.translate("Importing phone contacts"), null, progressToken);
			// wait requires holding this monitor. Because startImport runs inside the block, a
			// notify on the token from the importer's thread, which must take the same lock,
			// cannot happen before this thread is waiting.
			synchronized (progressToken) {
				importer.startImport();
				try {
					// Any exception, interruption included, simply ends the wait.
					progressToken.wait();
				}
				catch (Exception e) {
				}
			}
			super.store.closeStores();
			// Clearing the index frees memory and makes any later onPhoneContact call fall back to
			// findItem.
			if (contactIndex != null) {
				contactIndex.clear();
				contactIndex = null;
			}
			importer.stopImport();
			clearProgress();
			refreshView();
			StringBuffer buf = new StringBuffer();
			// State 0 counts as success and leads to a kind-12 prompt carrying recommendCommand as
			// data. handleCommand recognizes a kind-2 MenuCommand with that data and recommends to
			// every contact. Any other state shows its status message with kind 0.
			if (importer.getState() == 0) {
				buf.append(Lang.translate("Recommend Morange to all friends in your contact list?"));
			}
			else {
				buf.append(IoUtil.getString(ContactImporter.STATUS_MESSAGES, importer.getState())).append('\n');
			}
			addMenu(Lang.translate("Information"), buf.toString(), (importer.getState() == 0) ? 12 : 0, this.recommendCommand);
			return;
		}
		super.runJob(item);
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	/** Add menu commands for the current state. */
	public final void populateCommands(Vector cmds) {
		// The help separator is always added. Recommend is added only when the list is not empty
		// and either no mode or the recommend mode is active. Import and help are added only when
		// no mode is active.
		addCommandSorted(cmds, helpSeparatorCommand);
		if (this.widgets.isEmpty()) {
			;
		}
		else if (super.mode == null || super.mode == this.recommendCommand) {
			addCommandSorted(cmds, recommendCommand);
		}

		// Import contacts
		if (super.mode == null) {
			addCommandSorted(cmds, separatorCommand);
			addCommandSorted(cmds, importCommand);
			addCommandSorted(cmds, helpCommand);
		}

		// Select/edit single contact
		if (super.getCurrentItem() == null || super.mode != null) {
			return;
		}
		Contact cntct = getSelectedContact();
		if (selectionListener != null) {
			cmds.removeElement(super.deleteCmd);
			if (selectionListener.accepts(cntct.getString((byte) 1))) {
				addCommandSorted(cmds, this.selectCommand);
			}
			return;
		}
		// Writing email needs both a registered email service and a non-empty email on the
		// contact.
		if (ServiceRegistry.lookup("EmailInterface") != null && !StringUtil.isEmpty(cntct.getString((byte) 1))) {
			addCommandSorted(cmds, this.writeEmailCommand);
		}
	}

	/** Get the contact that is selected. */
	private Contact getSelectedContact() {
		return (Contact) getCurrentItem();
	}

	/** Select contact. */
	public final void setSelectionListener(ContactSelectionListener listener) {
		// goBack restores the "Contacts" title and clears the listener.
		super.setTitle(Lang.translate("Select a contact"));
		this.selectionListener = listener;
		// A listener that is itself a screen becomes the previous screen, so going back returns to
		// it.
		if (listener instanceof BaseScreen) {
			this.showWithPrevious((BaseScreen) listener);
		}
		else {
			show();
		}
	}

	/** Handle "Select" command */
	private boolean selectContact() {
		Contact cntct = getSelectedContact();
		if (cntct == null) {
			return false;
		}
		if (selectionListener != null) {
			// The listener receives email and name and is cleared before goBack. A rejected
			// contact leaves selection mode active and returns false.
			if (selectionListener.accepts(cntct.getString((byte) 1))) {
				selectionListener.onContactSelected(cntct.getString((byte) 1), cntct.getString((byte) 2));
				selectionListener = null;
				goBack();
				return true;
			}
		}
		return false;
	}

	private void askToImport() {
		StringBuffer body = new StringBuffer();
		body.append(Lang.translate("Import phone contacts?")).append("\n");
		body.append(Lang.translate("It may take 1 to 5 minutes if you have more than 100 contacts."));
		// The importToken passed as data is what handleCommand checks to start runAsync after
		// confirmation.
		super.addMenu(Lang.translate("Confirmation"), body.toString(), 12, importToken);
	}

	public final void goBack() {
		super.setTitle(Lang.translate("Contacts"));
		this.selectionListener = null;
		canvas.dismissSearch();
		super.goBack();
	}

	public final void show() {
		super.show();
		// Only the constructor creates this command, so once dropped here it stays null for this
		// instance.
		if (this.recommendCommand != null && ServiceRegistry.lookup("EmailInterface") == null) {
			// Recommending needs the email interface
			this.recommendCommand = null;
		}
		// The prompt appears only when the list is empty and PIM is available, and at most once,
		// since the flag is saved as "1" right after asking.
		if (super.widgets.isEmpty() && PimSupport.isPimAvailable()) {
			String result = ConfigStore.loadConfig("CNTC_ASKED_FOR_IMPORT");
			if (result.equals("1") == false) {
				askToImport();
				ConfigStore.saveConfig("CNTC_ASKED_FOR_IMPORT", "1");
			}
		}
	}

	private void showHelp() {
		new ResourceTextScreen(Lang.translate("Help") + " [" + this.getBaseTitle() + "]", Images.get(Images.helpIcon)).loadResource("/contact/helpContacts.txt");
	}

	/** Execute menu selection. */
	public final boolean handleCommand(Command cmd) {
		boolean handled = false;
		if (cmd == writeEmailCommand) {
			emailContact(getSelectedContact());
			handled = true;
		}
		else if (cmd == selectCommand) {
			selectContact();
			handled = true;
		}
		else if (cmd instanceof MenuCommand) {
			MenuCommand menuCmd = (MenuCommand) cmd;
			// Kind 2 carries the data chosen when the menu was added: the import token starts the
			// background import, and recommendCommand sends request 34 with every non-null
			// contact.
			if (menuCmd.kind == 2) {
				if (menuCmd.data == importToken) {
					runAsync(importToken);
					handled = true;
				}
				else if (menuCmd.data == this.recommendCommand) {
					// Send recommend now
					Vector vec = new Vector();
					synchronized (super.widgets) {
						for (int i = 0; i < super.widgets.size(); i++) {
							Contact cntct = (Contact) super.widgets.elementAt(i);
							if (cntct != null) {
								vec.addElement(cntct);
							}
						}
					}
					FriendsScreen.getInstance().sendRequest((byte) 34, vec, null, 0);
					addMenu(Lang.translate("Information"), Lang.translate("Thank you!"), 0);
				}
			}
		}
		else if (cmd == this.importCommand) {
			askToImport();
			handled = true;
		}
		else if (cmd == this.helpCommand) {
			this.showHelp();
			handled = true;
		}
		else if (cmd == recommendCommand) {
			// Nothing happens while offline. The first press outside any mode enters the recommend
			// mode. A press inside that mode ends it and sends request 34 with only the checked
			// contacts.
			if (requireOnline() == false) {
				return handled;
			}
			if (super.mode == null) {
				beginAction(this.recommendCommand);
			}
			else {
				// Recommend selected contacts
				Vector vec = new Vector();
				synchronized (super.widgets) {
					for (int i = 0; i < super.widgets.size(); i++) {
						Contact cntct = (Contact) super.widgets.elementAt(i);
						if (cntct != null && cntct.isChecked()) {
							vec.addElement(cntct);
						}
					}
				}
				cancelAction();
				FriendsScreen.getInstance().sendRequest((byte) 34, vec, null, 0);
				addMenu(Lang.translate("Information"), Lang.translate("Thank you!"), 0);
			}
		}
		return handled;
	}

	/** Remove a contact and, if asked, tell the server. */
	public final void deleteItem(BaseItem item, boolean notifyServer) {
		// Null and non-Contact items are ignored. The contact leaves the store and the list first.
		// A remove request goes out only when asked and field 0, the id processBatch matches on,
		// is set; otherwise the removal is local only.
		if (item == null || (item instanceof Contact) == false) {
			return;
		}
		removeFromStore((Contact) item);
		super.removeItem(item);
		if (notifyServer == true && StringUtil.isEmpty(item.getString((byte) 0)) == false) {
			// Contact is on server
			sendRemoveRequest((Contact) item);
		}
	}

	public final boolean isTransient() {
		return false;
	}

	public final String getSubtitle() {
		return super.getSearchQuery().label;
	}

	/** Open contact screen */
	public final void onItemSelected(BaseItem item) {
		if (item == null || (item instanceof Contact) == false) {
			return;
		}
		ContactScreen.open((Contact) item);
	}

	public static void emailContact(Contact cntct) {
		if (cntct == null) {
			return;
		}
		EmailService emlSrvc = (EmailService) ServiceRegistry.lookup("EmailInterface");
		if (emlSrvc == null) {
			return;
		}
		emlSrvc.composeEmail(cntct.getString((byte) 1), cntct.getString((byte) 2), null, null, null, null);
	}

	public final void callNumber(String number) {
		openUrl("tel:" + number);
	}

	/** Open contact screen. */
	public final void onItemClicked(BaseItem item) {
		// In selection mode a click picks the contact instead of opening it.
		if (selectionListener != null) {
			selectContact();
			return;
		}
		onItemSelected(item);
	}

	/** Create new contact. */
	public final void onRefresh() {
		new ContactEditor().edit(null);
	}

	/** Send a request to add or remove contacts on MORANGE server. */
	private void sendContactRequest(Contact cntct, byte mode) {
		Vector contacts = new Vector();
		contacts.addElement(cntct);
		EntryList grp = new EntryList(mode, contacts);
		// The timestamp is in whole seconds, so 12345678 ms becomes 12345. Tag 9 matches the
		// processor id registered in the constructor.
		Envelope envl = new Envelope((int) (System.currentTimeMillis() / 1000L), 9, grp);
		app.networkManager.sendRequest(null, 17, 1, envl, null);
	}

	/** Send request to server to add a contact. */
	public final void sendAddRequest(Contact cntct) {
		sendContactRequest(cntct, (byte) 1);
	}

	/** Remove contact. */
	private void sendRemoveRequest(Contact cntct) {
		sendContactRequest(cntct, (byte) 2);
	}

	/** Find contact or add to list. */
	public final Contact addOrFind(Contact cntct) {
		// Returns the existing contact, or null when none was found; in that case the argument has
		// just been stored and sent to the server, and it is not returned.
		Contact foundMe = (Contact) this.findItem(cntct);
		if (foundMe == null) {
			// A look up failed. Add to the list
			super.addAndStoreItem(cntct);
			this.sendAddRequest(cntct);
		}
		return foundMe;
	}

	/** Find contact by mobile phone number. */
	public final Contact findByPhone(String mobile) {
		if (StringUtil.isEmpty(mobile)) {
			return null;
		}
		synchronized (super.widgets) {
			for (int i = 0; i < super.widgets.size(); i++) {
				Contact cntct = (Contact) super.widgets.elementAt(i);
				// Exact match on the mobile field only; the first matching contact wins.
				if (StringUtil.equals(cntct.getString((byte) 3), mobile)) {
					return cntct;
				}
			}
		}
		return null;
	}

	/** Look up contact by any of its phone fields. */
	public final Contact findByAnyField(String text) {
		if (StringUtil.isEmpty(text)) {
			return null;
		}
		synchronized (super.widgets) {
			for (int i = 0; i < super.widgets.size(); i++) {
				Contact cntct = (Contact) super.widgets.elementAt(i);
				// Case-insensitive substring search over mobile, office and home; "555" matches a
				// mobile of "+1 555 0100". The first hit wins.
				if (StringUtil.indexOfIgnoreCase(cntct.getString((byte) 3), text, 0) >= 0 || StringUtil.indexOfIgnoreCase(cntct.getString((byte) 5), text, 0) >= 0 || StringUtil.indexOfIgnoreCase(cntct.getString((byte) 4), text, 0) >= 0) {
					return cntct;
				}
			}
		}
		return null;
	}

	public final String getBaseTitle() {
		return Lang.translate("Contacts");
	}

	/** Return true if there are phone contacts. */
	public final boolean hasContacts() {
		return this.widgets.isEmpty() == false;
	}

	public final void openStore(String userName) {
		// The store name combines "MoContact" with the user name, giving each user a separate
		// store.
		super.setStore(new DualRecordStore("MoContact", userName));
	}

	/**
	 * Process group of contacts.
	 */
	private void processBatch(EntryList grp) {
		byte mode = grp.type;
		// Suspension is adjusted with false here and true at the end, bracketing all list updates
		// of the batch.
		super.adjustSuspendDepth(false);
		Vector items = grp.readEntries;
		super.store.openStores();
		for (int j = 0; j < items.size(); j++) {
			Contact source = (Contact) items.elementAt(j);
			Contact target = null;
			// With no incoming id, findItem decides. Otherwise the scan looks for an equal id and
			// skips local contacts without one. If nothing matched and such a contact exists,
			// findItem lets it still pair with the incoming entry.
			if (StringUtil.isEmpty(source.getString((byte) 0))) {
				target = (Contact) this.findItem(source);
			}
			else {
				boolean foundEmptyUid = false;
				synchronized (super.widgets) {
					for (int i = 0; i < super.widgets.size(); i++) {
						Contact toMatch = (Contact) super.widgets.elementAt(i);
						if (toMatch != null) {
							if (StringUtil.isEmpty(toMatch.getString((byte) 0))) {
								foundEmptyUid = true;
								continue;
							}
							if (source.getString((byte) 0).equals(toMatch.getString((byte) 0))) {
								target = toMatch;
								break;
							}
						}
					}
				}
				if (target == null && foundEmptyUid == true) {
					target = (Contact) this.findItem(source);
				}
			}
			// Type 2 is the same code sendRemoveRequest uses. Passing false to deleteItem keeps a
			// remove request from being sent back to the server.
			if (mode == 2) {
				if (target != null) {
					this.deleteItem(target, false);
				}
				continue;
			}
			// Unmatched entries are added only when they have content; empty ones are dropped.
			if (target == null) {
				if (source.hasContent()) {
					super.addAndStoreItem(source);
				}
				continue;
			}
			// A matched contact is updated, rewritten to the store with flag false, removed and
			// re-added to the list, and then ContactScreen is asked to refresh it.
			if (source.hasContent()) {
				target.copyFrom(source);
				this.addToStore(target, false);
				this.removeItem(target);
				this.addItem(target);
				ContactScreen.refreshContact(target);
			}
		}
		super.store.closeStores();
		super.adjustSuspendDepth(true);
		MORANGE.instance.navigator.refreshCurrentItem(false, false);
	}

	public final ServiceMessage readMessage(int command, InputStream stream) throws IOException {
		// Every message for this processor is parsed as an EntryList.
		return new EntryList(stream);
	}

	/** Process a received batch of contacts. */
	public final void onMessage(String requestTag, ServiceMessage input) {
		// Returns early when the transfer check fails. Exceptions thrown while applying the batch
		// are logged, not rethrown.
		if (!IoUtil.checkTransferResult(input, this)) {
			return;
		}
		try {
			EntryList grp = (EntryList) input;
			processBatch(grp);
		}
		catch (Exception e) {
			MORANGE.instance.log.logLine("processContact: " + e);
		}
	}
}
