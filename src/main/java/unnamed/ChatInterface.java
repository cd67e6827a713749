package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Chat service registered under the name "ChatInterface".
 */
public final class ChatInterface implements ChatApi {

    /**
     * Singleton instance.
     */
    public static ChatInterface instance;

    /**
     * Constructor.
     */
    public ChatInterface() {
        ServiceRegistry.register(this);
    }

    /**
     * Disposes this class.
     */
    public static void release() {
        ServiceRegistry.unregister(instance);
        instance = null;
    }

    /**
     * Ensures that the singleton instance is available.
     */
    public static void ensureInstance() {
        if (instance != null) return;
        instance = new ChatInterface();
    }

    // ----------------------------------------
    // ChatInterface
    // ----------------------------------------

    public final String getName() {
        return "ChatInterface";
    }

    public final Object createSession(String name, String address, boolean visible, Object tag) {
        ChatContact content = new ChatContact();
        content.setString((byte) 0, name);
        content.setString((byte) 3, address);
        content.tag = tag;
        ChatContact obj = (ChatContact) ChatRootScreen.getInstance().findItem(content);
        if (obj == null) {
            content.setByte((byte) 1, visible ? (byte) 1 : (byte) 0);
            ChatRootScreen.getInstance().addItem(content);
            return new ChatSession(content);
        }
        else return obj.avatar;
    }

    public final void appendText(Object actTarget, String obj) {
        ((ChatSession) actTarget).sendText(obj);
    }

    public final void appendImage(Object actTarget, Image obj, byte[] data) {
        ((ChatSession) actTarget).sendPicture(obj);
    }

    public final Image getImageOf(Object actTarget) {
        return ((ChatSession) actTarget).getStatusIcon();
    }

    public final Image getBadge(Object actTarget) {
        return ((ChatSession) actTarget).account.getBadge();
    }

    public final boolean hasNew(Object actTarget) {
        return ((ChatSession) actTarget).connected;
    }

    public final void setOnline(Object actTarget, boolean value) {
        ((ChatSession) actTarget).setVoice(value);
    }

    public final void open(Object actTarget) {
        ((ChatSession) actTarget).disconnect();
    }

    public final void startChat(Object actTarget) {
        ((ChatSession) actTarget).onLogin();
    }

}
