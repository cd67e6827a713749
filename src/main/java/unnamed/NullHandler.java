package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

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
     FeedActions,
     EmailService,
     ProgressListener,
     ProgressSource,
     ResultCallback,
     DataSource,
     TaskCallback,
     PhoneContactListener,
     Scrollable,
     PropertyBagOwner,
     FieldSetter,
     RssApi,
     MediaPlayer,
     TextMessageSender,
     CameraCapture,
     PictureListener,
     MessageTarget,
     BalanceListener,
     ResultListener,
     ValueListener
{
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

	public final ServiceMessage readMessage(final int length, final InputStream inputStream)throws IOException{
		return null;
	}

	public final void onMessage(final String categoryId, final
	ServiceMessage content){}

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

	public final Object createSession(final String recordStore, final
	String objectName, final boolean defaultState, final Object defaultValue){
		return null;
	}

	public final void appendText(final Object object, final String subject){}

	public final void appendImage(final Object object, final Image image, final byte[] data){}

	public final Image getImageOf(final Object object){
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

	public final void refresh4(){}

	public final void clearAll(){}

	public final void openItem(final Object item){}

	public final void setItemTitle(final Object itemObject, final String title){}

	public final void setItemData(final Object item, final byte[] data){}

	public final void deleteItem(final Object item){}

	public final void shareItem(final Object object){}

	public final void sendEmail(final String email, final String subject, final String message, final String attachmentPath, final String eid, final boolean handlerActive){}

	public final boolean isValidUrl(final String email){
		return false;
	}

	public final boolean handleResult(final ContactSelectionListener result){
		return false;
	}

	public final String getTitle(){
		return null;
	}

	public final String resolveName(final String url){
		return null;
	}

	public final void sendEmail(final String to, final String from, final String subject, final String messageText, final Vector objectArray, final Object senderInfo){}

	public final void onProgress(final int completedUnits){}

	public final void attach(final ProgressListener dataStream){}

	public final byte[] readBytes(final int offset, final
	int length){
		return null;
	}

	public final void onResult(final DataSource source, final String message, final int code){}

	public final void onResult(final PhoneContactListener receiver, final Object result){}

	public final boolean isCancelled(){
		return false;
	}

	public final void onStart(){}

	public final byte getState(){
		return 0;
	}

	public final void onFinish(){}

	public final void onPhoneContact(final String command, final String providerId, final String sessionKey, final String roomId, final String token){}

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

	public final boolean accepts(final String recordStore){
		return false;
	}

	public final void onFileChosen(final String text, final String title, final int timeoutSeconds, final boolean addMinuteToActual){}

	public final boolean acceptsEntry(final boolean ok){
		return false;
	}

	public final void writeTo(final OutputStream outputStream)throws IOException{}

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

	public final boolean isReady(){
		return false;
	}

	public final void openPlayer(final String key, final
	String value){}

	public final String[] getSupportedProtocols(final String key){
		return null;
	}

	public final boolean send(final String name, final
	String regionCode){
		return false;
	}

	public final boolean capturePicture(final PictureListener url){
		return false;
	}

	public final void showSettings(){}

	public final void onPictureTaken(final byte[] data, final
	Image image){}

	public final void sendMessage(final String text){}

	public final void onBalanceChanged(){}

	public final void onResult(final Vector value){}

	public final void onValue(final int min, final Object max){}

}
