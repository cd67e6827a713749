package unnamed;

/**
 * Preloaded mail icons
 */
public final class MailIcons extends Images
{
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
        try
        {
            loadIcon(attachmentIcon, "/email/att.png");
            loadIcon(unreadIcon, "/email/unread.png");
            loadIcon(readIcon, "/email/read.png");
            loadIcon(repliedIcon, "/email/replied.png");
            loadIcon(sentIcon, "/email/sent.png");
            loadIcon(deliveredIcon, "/email/delivered.png");
            loadIcon(draftIcon, "/email/draft.png");
            loadIcon(failedIcon, "/email/failed.png");
            loadIcon(appIcon, "/email/_icon.png");
            loadIcon(indicatorIcon, "/email/_ind.png");
        }
        catch(Exception e)
        {
        }
    }
}
