/*
 * Named provider that subscribes to an RSS feed by URL.
 */
package unnamed;

public interface RssApi extends NamedProvider {

    public void subscribe(String feedUrl);
    
}//end RssApi
