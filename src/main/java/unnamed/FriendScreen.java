/*
 * Shows one friend's profile as a list of rows and handles what the user picks: email, chat,
 * calls, SMS, adding or approving the friend, deleting, and fetching a picture. A single screen
 * lives in the static instance, and openFriend, refresh and setPictureData all go through it.
 * populate rebuilds every row from the Friend's fields. It resets each row field first, so the
 * identity checks in activateItem never match a row from an earlier build. Picture requests go out
 * through FriendsScreen.sendRequest and come back via setPictureData, while SMS text reaches
 * accept and is sent on a new thread.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.contact.I;

public final class FriendScreen extends SmartView implements TextListener, Runnable{
/**
 * The constructor sets this and goBack clears it; the static methods below act only while it is
 * non-null.
 */
public static FriendScreen instance;
public MenuCommand motalkCommand, callCommand;
public Command refreshCommand, deleteCommand, addFriendCommand;
public Friend friend;
public OptionItem addFriendItem, chatItem, nicknameItem, nameItem, emailItem, phoneItem, smsItem, websiteItem, birthdayItem, bodySpecsItem, locationItem, introItem;
public ImageItem pictureItem;
public boolean isFriend=false;

private String smsNumber, smsMessage;

public FriendScreen(){
	super(Lang.translate("Friend"), null, false);
	instance = this;
	this.addFriendCommand = new Command(Lang.translate("Add as friend"), Command.SCREEN, 0);
	this.refreshCommand = new Command(Lang.translate("Refresh picture"), Command.SCREEN, 1);
	this.motalkCommand = new MenuCommand(0, Lang.translate("MoTalk"), Command.SCREEN, 0, null);
	this.callCommand = new MenuCommand(0, Lang.translate("Direct Call"), Command.SCREEN, 1, null);
}

public static synchronized void openFriend(final Friend friend, final boolean showChat){
    final FriendScreen instance=FriendScreen.instance;
	final FriendScreen screen = instance == null ? new FriendScreen() : instance;
	screen.populate(friend, showChat);
	screen.show();
}

public static void refresh(final Object item){
	final FriendScreen instance=FriendScreen.instance;
	// This compares by reference, so only the Friend object currently displayed is rebuilt.
	if(instance != null && instance.friend == item){
		instance.refreshView();
	}
}

private void refreshView(){
	// The chat row is kept only if the current build already has one.
	populate(friend, this.chatItem != null);
}

public final boolean isPagedSelection(){
	return (true);
}

private void addChatItem(final Friend friend){
	// With no registered chat service no chat row is added, and chatItem stays null as populate
	// left it.
	final ChatApi im = (ChatApi) ServiceRegistry.lookup("ChatInterface");
	if(im == null){
		return;
	}
	final String label = Lang.translate("Chat");
	Image image = null;
	final Object chatId;
	// With no chat session, the contact icon is drawn in colour when online and in grey when
	// offline; with a session, the chat service supplies the icon.
	if((chatId = friend.chatId) == null){
		if(friend.isOnline()){
			image = Images.get(Images.contactIcon);
		}
		else{
			image = Images.getGray(Images.contactIcon);
		}
	}
	else{
		image = im.getStatusIcon(chatId);
	}
	// Online without a session gives "Online", online with one gives "Chat in progress.", and
	// offline gives "Offline"; a session with unread messages overrides all three.
	String value = Lang.translate(friend.isOnline() ? (chatId == null ? "Online" : "Chat in progress.") : "Offline");
	if(chatId != null && im.hasNew(chatId)){
		value = Lang.translate("You have new message.");
	}
	final OptionItem item = new OptionItem(this, label, value, "", 2, image, null);
	super.addItem(item);
	this.chatItem = item;
}

private void addPictureItem(){
	final Friend friend = this.friend;
	// The lock covers reading avatar and building the item from it, and it is released before the
	// item is added.
	friend.lock();
	final Image image = friend.avatar;
	ImageItem pictureItem;
	if(image != null){
		pictureItem = new ImageItem(this, image, 7, "Picture", super.getLayoutWidth());
	}
	else{
		// With no avatar a "Get picture" item is built at FriendsScreen's picture size;
		// activateItem requests a download whenever the item holds no source image.
		pictureItem = new ImageItem(this, Lang.translate("Get picture"), null, 7, "GetPicture", true, 0, 0, FriendsScreen.pictureWidth, FriendsScreen.pictureHeight);
	}
	this.pictureItem = pictureItem;
	friend.unlock();
	super.addItem(pictureItem);
	super.addHeaderItem();
}

private void populate(final Friend friend, final boolean showChat){
	if(friend == null){
		return;
	}
	super.clearItems();
	// Every row reference is nulled before the rebuild, because activateItem and populateCommands
	// compare against these fields and a stale row would otherwise still match.
	this.addFriendItem = null;
	this.emailItem = null;
	this.phoneItem = null;
	this.smsItem = null;
	this.chatItem = null;
	this.websiteItem = null;
	this.birthdayItem = null;
	this.nicknameItem = null;
	this.nameItem = null;
	this.bodySpecsItem = null;
	this.locationItem = null;
	this.introItem = null;
	this.pictureItem = null;
	// Friendship means the friend is present in the FriendsScreen list; only then is a Delete
	// command created, otherwise the field is null.
	this.isFriend = FriendsScreen.getInstance().findItem(friend) != null;
	this.deleteCommand = this.isFriend ? new Command(Lang.translate("Delete"), Command.SCREEN, 2) : null;
	this.friend = friend;
	super.setIcon(friend.getIcon());
	super.setTitle(friend.getFullName());
	if(friend.getBoolean((byte) 0)){
		addPictureItem();
	}
	// offer "Add as friend" while bit 0 of field 1 is clear
	if((friend.getByte((byte) 1) & 1) == 0){
		this.addFriendItem = new OptionItem(this, Lang.translate("New friend"), Lang.translate("Add as friend"), "", 2, Images.get(Images.NEW_FRIEND_ICON), Images.get(ContactIcons.unapprovedIcon));
		super.addItem(this.addFriendItem);
	}
	if(showChat){
		addChatItem(friend);
	}
	String s;
	if(!StringUtil.isEmpty(s = friend.getString((byte) 2))){
		this.nicknameItem = new OptionItem(this, Lang.translate("Nickname"), s, "", 2, friend.getIcon(), friend.getBadge());
		super.addItem(nicknameItem);
	}
	// The name row is skipped when the name equals the nickname, so the same text is not listed
	// twice.
	if(!StringUtil.isEmpty(s = friend.getString((byte) 4)) && !s.equals(friend.getString((byte) 2))){
		this.nameItem = new OptionItem(this, Lang.translate("Name"), s, "", 2, friend.getIcon(), friend.getBadge());
		super.addItem(nameItem);
	}
	if(!StringUtil.isEmpty(s = friend.getString((byte) 1))){
		this.emailItem = new OptionItem(this, ServiceRegistry.lookup("EmailInterface") != null ? Lang.translate("Write email") : Lang.translate("Email"), s, "", 2, Images.get(ContactIcons.emailIcon), null);
		super.addItem(emailItem);
	}
	if(!StringUtil.isEmpty(s = friend.getString((byte) 3))){
		this.phoneItem = new OptionItem(this, Lang.translate("Call mobile"), s, "", 2, Images.get(ContactIcons.mobileIcon), null);
		super.addItem(phoneItem);
		// The SMS row reuses the phone number and is added only together with the phone row, and
		// only when SMS is supported.
		if(SmsSupport.isSupported()){
			this.smsItem = new OptionItem(this, Lang.translate("Send SMS"), s, "", 2, Images.get(ContactIcons.mobileIcon), Images.get(ContactIcons.smsIcon));
			super.addItem(smsItem);
		}
	}
	if(!StringUtil.isEmpty(friend.getString((byte) 5))){
		this.websiteItem = new OptionItem(this, Lang.translate("Personal website"), friend.getString((byte) 5), "", 2, Images.get(ContactIcons.homeIcon), null);
		this.websiteItem.setTextSource(friend.getString((byte) 5));
		super.addItem(websiteItem);
	}
	// Values within 3,600,000 of zero, including zero, count as no birthday and add no row.
	if(Math.abs(friend.getLong((byte) 0)) > 3600000L){
		this.birthdayItem = new OptionItem(this, Lang.translate("Birthday"), DateUtil.formatDate(friend.getLong((byte) 0), true), "", 2, Images.get(ContactIcons.birthdayIcon), null);
		super.addItem(birthdayItem);
	}
	final int height = IoUtil.unsignedByte(friend.getByte((byte) 4));
	final int weight = IoUtil.unsignedByte(friend.getByte((byte) 3));
	// Height 170 with weight 0 gives "170cm"; 0 with 65 gives "65kg" with no leading space; both
	// give "170cm 65kg"; both zero add no row.
	final String heightStr = height > 0 ? (height + "cm") : "";
	final String weightStr = weight > 0 ? (weight + "kg") : "";
	if(height > 0 || weight > 0){
		this.bodySpecsItem = new OptionItem(this, Lang.translate("Body specs"), heightStr + (StringUtil.isEmpty(heightStr) ? "" : " ") + weightStr, "", 2, (friend.getIcon()), null);
		super.addItem(bodySpecsItem);
	}
	if(!StringUtil.isEmpty(s = RegionCodes.getRegionName(friend.getString((byte) 6))))
	{
		this.locationItem = new OptionItem(this, Lang.translate("Location"), s, "", 2, Images.get(Images.LOCATION_ICON), null);
		super.addItem(locationItem);
	}
	if(!StringUtil.isEmpty(s = friend.getString((byte) 7))){
		this.introItem = new OptionItem(this, Lang.translate("Self intro"), s, "", 2, Images.get(ContactIcons.selfIntroIcon), null);
		super.addItem(introItem);
	}
}

public final void goBack(){
	this.friend = null;
	super.goBack();
	instance = null;
}

public final String getHelpText(){
	return (I.getTitle());
}

public final void populateCommands(final Vector commands){
	BaseScreen.addCommandSorted(commands, this.deleteCommand);
	if(this.addFriendItem != null){
		BaseScreen.addCommandSorted(commands, this.addFriendCommand);
	}
	// Refresh is offered under the same flag that adds the picture row.
	if(this.friend.getBoolean((byte) 0)){
		BaseScreen.addCommandSorted(commands, this.refreshCommand);
	}
}

public final boolean handleCommand(final Command command){
	if(command == this.deleteCommand){
		super.addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to delete?"), 12);
		return (true);
	}
	else if(command instanceof MenuCommand){
		final MenuCommand menuCommand = (MenuCommand) command;
		// The call and MoTalk commands carry the number in data, which activateItem sets just
		// before opening the menu.
		if(menuCommand == this.callCommand){
			ContactsScreen.getInstance().callNumber((String) menuCommand.data);
		}else{
			final MoTalkApi im;
			if(menuCommand == this.motalkCommand && (im = (MoTalkApi) ServiceRegistry.lookup("MoTalkInterface")) != null){
				im.prepareCall((String) menuCommand.data);
			}
		}
		// Kind 2 is the confirmation answer. Its data separates the add-friend confirmation (data
		// is addFriendItem) from the delete one; a friend already in the list is approved, anyone
		// else is added.
		switch(menuCommand.kind){
			case 2:
				if(this.addFriendItem != null && ((MenuCommand) command).data == this.addFriendItem){
					if(this.isFriend){
						FriendsScreen.getInstance().approveFriend(this.friend);
					}else{
						FriendsScreen.getInstance().addFriend(this.friend);
					}
					refreshView();
				}
				else{
					FriendsScreen.getInstance().deleteItem(friend, true);
					goBack();
				}
				return (true);
		}
	}
	else if(command == this.addFriendCommand){
		// Both this and the refresh branch fall through to return false after acting.
		confirmAddFriend();
	}else if(command==this.refreshCommand){
		requestPicture();
	}
	return (false);
}

private void confirmAddFriend(){
	// addFriendItem is passed as the menu's data so that handleCommand can recognise the kind 2
	// answer as an add-friend confirmation.
	super.addMenu(Lang.translate("Confirmation"), Lang.translate("Add")+" "+friend.getFullName()+" ?", 12, this.addFriendItem);
}

private String getPhoneNumberText(){
	if(this.friend == null){
		return ("");
	}
	// This is reached only while a phone row exists: from the phone row itself, or from accept via
	// the SMS row, which is built only under the phone row. Text index 1 is converted using the
	// friend's field 6.
	return (RegionCodes.toInternational(this.phoneItem.getTextAt(1), this.friend.getString((byte) 6), false));
}

public final boolean activateItem(final Widget item){
	String s;
	if(item == this.emailItem){
		if(!StringUtil.isEmpty(this.friend.getString((byte) 1))){
			FriendsScreen.getInstance();
			FriendsScreen.sendEmail(this.friend);
		}
	}else if(item == this.chatItem){
		FriendsScreen.getInstance();
		FriendsScreen.openChat(this.friend, true);
	}else if(item == this.phoneItem){
		if(!StringUtil.isEmpty(s = getPhoneNumberText())){
			if(ServiceRegistry.lookup("MoTalkInterface") != null){
				final Vector commands = new Vector();
				// Both commands carry the same number. With MoTalk available the user chooses
				// between MoTalk and a direct call; without it the number is dialled at once.
				callCommand.data = motalkCommand.data = s;
				commands.addElement(motalkCommand);
				commands.addElement(callCommand);
				commands.addElement(MenuCommand.cancelCommand);
				super.addMenu(Lang.translate("Select an action"), "["+s+"]", null, commands, 0);
			}else{
				ContactsScreen.getInstance().callNumber(s);
			}
		}
	}else if(item == this.smsItem){
		if(this.friend != null){
			new ValueTextBox(Lang.translate("Send SMS") + ": " + (StringUtil.isEmpty(friend.getFullName()) ? friend.getString((byte) 3) : friend.getFullName()), "", 200).open(this);
		}
	}else if(item == this.addFriendItem){
		confirmAddFriend();
	}else if(item == this.websiteItem){
		super.activateItem(item);
	}else if(item == this.introItem){
		super.addMenu(Lang.translate("Self intro"), this.friend.getString((byte) 7), 1);
	}else if(item==this.pictureItem){
		// With no source image, activation fetches a picture; otherwise the picture opens in an
		// ImageView.
		if(this.pictureItem.sourceImage==null){
			requestPicture();
		}else{
			new ImageView().setImage(Lang.translate("Picture"), this.pictureItem.sourceImage);
		}
	}
	else{
		return (super.activateItem(item));
	}
	return (true);
}

public final void accept(final String text){
	// The number and text are kept in fields because run, on the new thread, takes no arguments.
	this.smsNumber = getPhoneNumberText();
	this.smsMessage = text;
	new Thread(this).start();
}

public final void run(){
	super.showProgress(Lang.translate("Sending SMS"));
	boolean success = false;
	final TextMessageSender sender = SmsSupport.createSender();
	// With no sender available, success stays false and the failure message is shown.
	if(sender != null){
		success = sender.send(this.smsNumber, this.smsMessage);
	}
	super.clearProgress();
	super.addMenu(Lang.translate("Information"), Lang.translate(success ? "SMS sent." : "Could not send SMS."), 1);
}

private void requestPicture(){
	// Nothing is shown or sent unless requireOnline allows it.
	if(super.requireOnline()){
		super.showProgress(Lang.translate("Loading picture"), MORANGE.instance.networkManager);
		final Vector data = new Vector();
	// Request 28 carries the friend's int field 0, followed by the wanted width and height as
	// Shorts.
	data.addElement(new Integer(friend.getInt((byte)0)));
	data.addElement(new Short(FriendsScreen.pictureWidth));
	data.addElement(new Short(FriendsScreen.pictureHeight));
	FriendsScreen.getInstance().sendRequest((byte) 28, data, null, 0);
	}
}

public static boolean setPictureData(final byte[] data){
	final FriendScreen instance=FriendScreen.instance;
	// Returns false when no friend screen is open, so the caller knows the data was not applied.
	if(instance==null){
		return(false);
	}
	instance.applyPicture(data);
	return(true);
}

private void applyPicture(final byte[] data){
	// If the progress was cancelled, the arriving picture is dropped.
	if(super.cancelled){
		return;
	}
	super.clearProgress();
	this.friend.setPhoto(data, null);
	// The friend is written back to the store only if it already has a record id of 0 or more.
	if(this.friend.recordId>=0){
		FriendsScreen.getInstance().addToStore(this.friend, true);
	}
	refreshView();
	this.friend.unlock();
}
}
