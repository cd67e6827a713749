/*
 * Registers the chat image keys with the Images registry when the class loads. Each key is a fresh
 * Object used as an identity handle and is mapped either to a resource path or to an image already
 * in hand. Two keys get tinted copies of other images. Any exception during registration is
 * swallowed, so if one registration fails, every key after it stays unregistered.
 */
package unnamed;

public final class ChatIcons extends Images {

    public static Object connectedIcon;
    public static Object msnIcon;
    public static Object googleIcon;
    public static Object yahooIcon;
    public static Object icqIcon;
    public static Object aimIcon;
    public static Object fallbackIcon;
    public static Object jabberIcon;
    public static Object qqIcon;
    public static Object busyIcon;
    public static Object awayIcon;
    public static Object indicatorIcon;
    public static Object tintedIndicatorIcon;

    static {
        ChatIcons.connectedIcon = new Object();
        ChatIcons.msnIcon = new Object();
        ChatIcons.googleIcon = new Object();
        ChatIcons.yahooIcon = new Object();
        ChatIcons.icqIcon = new Object();
        ChatIcons.aimIcon = new Object();
        ChatIcons.fallbackIcon = new Object();
        ChatIcons.jabberIcon = new Object();
        ChatIcons.qqIcon = new Object();
        ChatIcons.busyIcon = new Object();
        ChatIcons.awayIcon = new Object();
        ChatIcons.indicatorIcon = new Object();
        ChatIcons.tintedIndicatorIcon = new Object();
        try {
            // The connected icon is the online icon passed through tintImage with -50, 50, -50,
            // the same arguments used for the tinted indicator below.
            register(ChatIcons.connectedIcon, tintImage(get(onlineIcon), -50, 50, -50));
            register(ChatIcons.msnIcon, "/chat/msn.png");
            register(ChatIcons.googleIcon, "/chat/google.png");
            register(ChatIcons.yahooIcon, "/chat/yahoo.png");
            register(ChatIcons.jabberIcon, "/chat/jabber.png");
            register(ChatIcons.qqIcon, "/chat/qq.png");
            register(ChatIcons.icqIcon, "/chat/icq.png");
            register(ChatIcons.aimIcon, "/chat/aim.png");
            register(ChatIcons.fallbackIcon, Images.defaultIcon);
            register(ChatIcons.busyIcon, "/chat/busy.png");
            register(ChatIcons.awayIcon, "/chat/away.png");
            // chatIcon and smileysIcon are keys declared in Images, so only their images are set
            // here.
            register(ChatIcons.chatIcon, "/chat/_icon.png");
            register(ChatIcons.indicatorIcon, "/chat/_ind.png");
            // indicatorIcon must already be registered at this point, because its image is fetched
            // to make the tinted copy.
            register(ChatIcons.tintedIndicatorIcon, tintImage(get(ChatIcons.indicatorIcon), -50, 50, -50));
            register(Images.smileysIcon, "/chat/smileys.png");
        } catch(Exception e) {
        }
    }
}
