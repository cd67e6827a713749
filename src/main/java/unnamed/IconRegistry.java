package unnamed;

public final class IconRegistry extends Images {

    public static Object defaultIcon;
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
    public static Object scaledIndicatorIcon;

    static {
        IconRegistry.defaultIcon = new Object();
        IconRegistry.msnIcon = new Object();
        IconRegistry.googleIcon = new Object();
        IconRegistry.yahooIcon = new Object();
        IconRegistry.icqIcon = new Object();
        IconRegistry.aimIcon = new Object();
        IconRegistry.fallbackIcon = new Object();
        IconRegistry.jabberIcon = new Object();
        IconRegistry.qqIcon = new Object();
        IconRegistry.busyIcon = new Object();
        IconRegistry.awayIcon = new Object();
        IconRegistry.indicatorIcon = new Object();
        IconRegistry.scaledIndicatorIcon = new Object();
        try {
            register(IconRegistry.defaultIcon, scaleImage(get(onlineId), -50, 50, -50));
            register(IconRegistry.msnIcon, "/chat/msn.png");
            register(IconRegistry.googleIcon, "/chat/google.png");
            register(IconRegistry.yahooIcon, "/chat/yahoo.png");
            register(IconRegistry.jabberIcon, "/chat/jabber.png");
            register(IconRegistry.qqIcon, "/chat/qq.png");
            register(IconRegistry.icqIcon, "/chat/icq.png");
            register(IconRegistry.aimIcon, "/chat/aim.png");
            register(IconRegistry.fallbackIcon, Images.defaultIcon);
            register(IconRegistry.busyIcon, "/chat/busy.png");
            register(IconRegistry.awayIcon, "/chat/away.png");
            register(IconRegistry.chatIcon, "/chat/_icon.png");
            register(IconRegistry.indicatorIcon, "/chat/_ind.png");
            register(IconRegistry.scaledIndicatorIcon, scaleImage(get(IconRegistry.indicatorIcon), -50, 50, -50));
            register(Images.smileysIcon, "/chat/smileys.png");
        } catch(Exception e) {
        }
    }
}
