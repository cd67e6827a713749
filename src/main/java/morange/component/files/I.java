/*
 * Exposes the shared ServerFileBrowser as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of detach, and getTitle reads its base title.
 */
package morange.component.files;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.ServerFileBrowser;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return ServerFileBrowser.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return ServerFileBrowser.detach();
    }

	public static String getTitle()
	{
		return ServerFileBrowser.getInstance().getBaseTitle();
	}
}
