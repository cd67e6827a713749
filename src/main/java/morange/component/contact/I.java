/*
 * Exposes the shared ContactRootScreen as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of release, and getTitle reads its base title.
 */
package morange.component.contact;

import unnamed.AppComponent;
import unnamed.ContactRootScreen;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return ContactRootScreen.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return ContactRootScreen.release();
    }

	public static String getTitle()
	{
		return ContactRootScreen.getInstance().getBaseTitle();
	}
}
