/*
 * Registers three image paths with Images on class load, keyed by new Objects that act as icon
 * handles.
 */
package unnamed;

// Icon keys registered for the RSS views.
public final class RssIcons extends Images {
    public static Object unreadIcon = new Object();
    public static Object feedIcon = new Object();
    public static Object logoIcon = new Object();
    
    static {
        // One exception skips the remaining registrations silently.
        try {
            Images.register(unreadIcon, "/rss/item_unread.png");
            
            Images.register(feedIcon, "/rss/feed.png");
            
            Images.register(logoIcon, "/rss/_icon.png");
        } catch (Exception ignored) {
        }
    }
}
