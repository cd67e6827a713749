/*
 * Holds ten shared icon keys, each a plain Object that the static block pairs with a mail image
 * resource path through the inherited register call, so these keys can later be passed to
 * Images.get like other icon keys.
 */
package unnamed;

/**
 * Preloaded mail icons
 */
public final class MailIcons extends Images
{
    /**
     * Each field is a distinct object used only as an identity key; it carries no data of its own.
     */
    public static Object attachmentIcon = new Object();
    public static Object unreadIcon = new Object();
    public static Object readIcon = new Object();
    public static Object repliedIcon = new Object();
    public static Object sentIcon = new Object();
    public static Object deliveredIcon = new Object();
    public static Object draftIcon = new Object();
    public static Object failedIcon = new Object();
    public static Object appIcon = new Object();
    public static Object indicatorIcon = new Object();

    static
    {
        // Any exception ends the block quietly, so registrations after the failing call are
        // skipped while class loading still completes.
        try
        {
            register(attachmentIcon, "/email/att.png");
            register(unreadIcon, "/email/unread.png");
            register(readIcon, "/email/read.png");
            register(repliedIcon, "/email/replied.png");
            register(sentIcon, "/email/sent.png");
            register(deliveredIcon, "/email/delivered.png");
            register(draftIcon, "/email/draft.png");
            register(failedIcon, "/email/failed.png");
            register(appIcon, "/email/_icon.png");
            register(indicatorIcon, "/email/_ind.png");
        }
        catch(Exception e)
        {
        }
    }
}
