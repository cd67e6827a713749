/*
 * Implements every listed callback, service and data interface with methods that do nothing. Each
 * void method ignores its arguments and returns at once, each object-returning method returns null
 * and each boolean method returns false. Each numeric getter returns 0, except the three scroll
 * metrics, which return -1. The class keeps no state, so one object can fill several roles at
 * once, and calls may arrive in any order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Which interfaces are listed decides where an object may be passed; adding one needs an empty
 * body for each of its members.
 */
public final class NullHandler implements
     ItemData,
     TimeListener,
     SysInfoHandler,
     MessageHandler,
     ServiceMessage,
     Writable,
     AppComponent,
     ContactSelectionListener,
     FileChooserListener,
     ChatApi,
     ComponentFactory,
     NamedProvider,
     Indicator,
     TextListener,
     FilesApi,
     ContactApi,
     EmailService,
     ProgressListener,
     ProgressSource,
     LocalFileSaver,
     DataSource,
     ContactImporter,
     PhoneContactListener,
     Scrollable,
     PropertyBagOwner,
     FieldSetter,
     RssApi,
     MediaPlayer,
     TextMessageSender,
     CameraCapture,
     PictureListener,
     MoTalkApi,
     BalanceListener,
     ResultListener,
     ValueListener
{
	/**
	 * Record ids and byte blocks are neither stored nor returned, so a set followed by a get
	 * yields 0 or null, not the value that was set.
	 */
	public final void setHeaderRecordId(final int flags){}

	public final int getHeaderRecordId(){
		return 0;
	}

	public final int getDataRecordId(){
		return 0;
	}

	public final void setDataRecordId(final int status){}

	public final void setHeaderBytes(final byte[] data){}

	public final byte[] getHeaderBytes(){
		return null;
	}

	public final void setDataBytes(final byte[] data){}

	public final byte[] getDataBytes(){
		return null;
	}

	public final void onDateSelected(final long time){}

	public final void handle(final SysInfoMessage connectionRequest){}

	/**
	 * Reads nothing from the stream and returns null instead of a parsed message, leaving the
	 * stream's bytes to the caller.
	 */
	public final ServiceMessage readMessage(final int msgType, final InputStream inputStream)throws IOException{
		return null;
	}

	public final void onMessage(final String id, final
	ServiceMessage content){}

	/**
	 * Together with hasContent, needsAttention and isLoading, this reports an idle, empty
	 * component: nothing selectable, nothing shown, nothing pending.
	 */
	public final boolean isSelectable(){
		return false;
	}

	public final Image getAppIcon(){
		return null;
	}

	public final String getBaseTitle(){
		return null;
	}

	public final void show(){}

	public final void onItemAction(final TextRow item){}

	public final void refreshRows(){}

	public final void setRows(final Vector items){}

	public final boolean hasContent(){
		return false;
	}

	public final boolean needsAttention(){
		return false;
	}

	public final boolean isLoading(){
		return false;
	}

	public final void openUserStores(final String text){}

	public final void onConnected(){}

	public final void loadFromStore(){}

	public final void onDisconnected(){}

	public final String getName(){
		return null;
	}

	/**
	 * No session is created, so a caller that keeps the returned object keeps null.
	 */
	public final Object createSession(final String id, final
	String displayName, final boolean defaultState, final Object defaultValue){
		return null;
	}

	public final void appendText(final Object object, final String subject){}

	public final void appendImage(final Object object, final Image image, final byte[] data){}

	/**
	 * If handed to FriendScreen as its ChatApi, a chat session would show no status icon and never
	 * report new messages.
	 */
	public final Image getStatusIcon(final Object object){
		return null;
	}

	public final boolean hasNew(final Object object){
		return false;
	}

	public final void setOnline(final Object object, final boolean flag){}

	public final void startChat(final Object object){}

	public final void open(final Object object){}

	public final Image getBadge(final Object url){
		return null;
	}

	public final AppComponent getComponent(){
		return null;
	}

	public final AppComponent releaseComponent(){
		return null;
	}

	public final Image getIcon(){
		return null;
	}

	public final void invoke(){}

	public final void accept(final String value){}

	public final void chooseFile(final FileChooserListener item){}

	public final void openFile(final String text, final String title, final int index){}

	public final void downloadFile(final String text, final String title, final int type){}

	public final Image getFileIcon(final String resName){
		return null;
	}

	public final void showFriends(){}

	public final void showContacts(){}

	public final void showFriendDetails(final Object item){}

	public final void sendChatText(final Object itemObject, final String title){}

	public final void sendChatPicture(final Object item, final byte[] data){}

	public final void refreshFriend(final Object item){}

	public final void clearChatSession(final Object object){}

	public final void addContact(final String name, final String email, final String homePhone, final String officePhone, final String mobile, final boolean edit){}

	/**
	 * No contact ever matches, and a pick request never reaches the given listener.
	 */
	public final boolean hasContactWithMobile(final String mobile){
		return false;
	}

	public final boolean pickContact(final ContactSelectionListener result){
		return false;
	}

	public final String getOwnMobileNumber(){
		return null;
	}

	public final String resolveName(final String url){
		return null;
	}

	public final void composeEmail(final String to, final String toName, final String subject, final String messageText, final Vector attachments, final Object sourceEmail){}

	public final void onProgress(final int completedUnits){}

	public final void attach(final ProgressListener listener){}

	/**
	 * Supplies no bytes for any offset or length.
	 */
	public final byte[] readBytes(final int offset, final
	int length){
		return null;
	}

	public final void saveFile(final DataSource source, final String fileName, final int size){}

	public final void prepare(final PhoneContactListener sink, final Object lock){}

	public final boolean openPhoneBook(){
		return false;
	}

	public final void startImport(){}

	/**
	 * The import state is always 0, and starting or stopping an import has no effect.
	 */
	public final byte getState(){
		return 0;
	}

	public final void stopImport(){}

	public final void onPhoneContact(final String name, final String email, final String mobile, final String office, final String home){}

	/**
	 * Scroll height, page height and offset return -1 rather than 0; these are the only negative
	 * results in the class.
	 */
	public final int getScrollHeight(){
		return -1;
	}

	public final int getPageHeight(){
		return -1;
	}

	public final int getScrollOffset(){
		return -1;
	}

	public final void pageDown(){}

	public final void pageUp(){}

	public final void dragThumbTo(final int y, final int height){}

	public final void onContactSelected(final String key, final
	String value){}

	/**
	 * Rejects every address, and acceptsEntry rejects every entry, whatever the argument.
	 */
	public final boolean accepts(final String email){
		return false;
	}

	public final void onFileChosen(final String text, final String title, final int timeoutSeconds, final boolean addMinuteToActual){}

	public final boolean acceptsEntry(final boolean ok){
		return false;
	}

	public final void writeTo(final OutputStream outputStream)throws IOException{}

	/**
	 * Every field count is 0, so a loop over field indices runs no times.
	 */
	public final byte getStringFieldCount(){
		return 0;
	}

	public final byte getIntFieldCount(){
		return 0;
	}

	public final byte getLongFieldCount(){
		return 0;
	}

	public final byte getByteFieldCount(){
		return 0;
	}

	public final byte getFlagFieldCount(){
		return 0;
	}

	public final void loadData(){}

	public final void unloadData(){}

	public final void setField(final byte b, final byte[] data)throws IOException{}

	public final void subscribe(final String text){}

	public final void playSound(final String key){}

	/**
	 * Never reports ready, and getSupportedProtocols returns null instead of a list.
	 */
	public final boolean isReady(){
		return false;
	}

	public final void openPlayer(final String key, final
	String value){}

	public final String[] getSupportedProtocols(final String key){
		return null;
	}

	/**
	 * Sends nothing and returns false, so FriendScreen.run would show its failure message if given
	 * this sender.
	 */
	public final boolean send(final String number, final
	String text){
		return false;
	}

	/**
	 * No picture is taken and the listener is never called.
	 */
	public final boolean capturePicture(final PictureListener listener){
		return false;
	}

	public final void showSettings(){}

	public final void onPictureTaken(final byte[] data, final
	Image image){}

	public final void prepareCall(final String number){}

	public final void onBalanceChanged(){}

	public final void onResult(final Vector value){}

	public final void onValue(final int actionId, final Object value){}

}
