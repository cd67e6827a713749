/*
 * Exposes the chat screen to other components through ServiceRegistry under the name
 * "ChatInterface", using opaque session objects. createSession finds or creates a contact on
 * ChatRootScreen and returns its session. Each other method casts the session back and forwards
 * the call to it. The lazily built singleton registers itself when constructed and unregisters on
 * release.
 */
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
        // Unregisters before clearing the field, so a later ensureInstance builds and registers a
        // fresh instance.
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

    /**
     * A probe contact holding the id and display name is looked up on ChatRootScreen. When a match
     * exists, its session is returned and the online flag and tag passed here are not applied to
     * it. Otherwise the online flag is stored as byte 1 or 0, the contact is added, and a new
     * session wrapping it is returned.
     */
    public final Object createSession(String id, String displayName, boolean online, Object tag) {
        ChatContact contact = new ChatContact();
        contact.setString((byte) 0, id);
        contact.setString((byte) 3, displayName);
        contact.tag = tag;
        ChatContact existing = (ChatContact) ChatRootScreen.getInstance().findItem(contact);
        if (existing == null) {
            contact.setByte((byte) 1, online ? (byte) 1 : (byte) 0);
            ChatRootScreen.getInstance().addItem(contact);
            return new ChatSession(contact);
        }
        else return existing.session;
    }

    /**
     * Each session argument here and below must be an object returned by createSession, or the
     * cast throws ClassCastException.
     */
    public final void appendText(Object session, String text) {
        ((ChatSession) session).receiveText(text);
    }

    public final void appendImage(Object session, Image image, byte[] data) {
        ((ChatSession) session).receivePicture(image);
    }

    public final Image getStatusIcon(Object session) {
        return ((ChatSession) session).getStatusIcon();
    }

    public final Image getBadge(Object session) {
        return ((ChatSession) session).contact.getBadge();
    }

    public final boolean hasNew(Object session) {
        return ((ChatSession) session).unread;
    }

    public final void setOnline(Object session, boolean online) {
        ((ChatSession) session).setOnline(online);
    }

    public final void open(Object session) {
        ((ChatSession) session).open();
    }

    public final void startChat(Object session) {
        ((ChatSession) session).addStartNoticeIfOnline();
    }

}
