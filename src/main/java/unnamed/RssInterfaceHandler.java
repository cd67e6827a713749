/*
 * Keeps at most one registered RssApi service: create builds it only while none exists, and
 * dispose unregisters it. subscribe stores the URL under string key 1 of a new feed and hands it
 * to the channel list.
 */
package unnamed;

public final class RssInterfaceHandler implements RssApi {
  public static RssInterfaceHandler instance;
  
  public RssInterfaceHandler() {
    ServiceRegistry.register(this);
  }
  
  public static void dispose() {
    ServiceRegistry.unregister(instance);
    instance = null;
  }
  
  public static void create() {
    if (instance != null) {
      return;
    }
    instance = new RssInterfaceHandler();
  }

  public String getName() {
    return "RssInterface";
  }

  public void subscribe(String url) {
    RssFeed feed = new RssFeed(-1);
    feed.setString((byte) 1, url);
    RssChannelList.getInstance().subscribe(feed);
  }
}
