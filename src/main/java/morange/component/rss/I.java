/*
 * Exposes the shared RssRootScreen as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of destroyInstance, and getTitle reads its base title.
 */
package morange.component.rss;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.RssRootScreen;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return RssRootScreen.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return RssRootScreen.destroyInstance();
    }

	public static String getTitle()
	{
		return RssRootScreen.getInstance().getBaseTitle();
	}
}
