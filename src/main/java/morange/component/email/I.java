/*
 * Exposes the shared EmailScreen as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of closeInstance, and getTitle reads its base title.
 */
package morange.component.email;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.EmailScreen;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return EmailScreen.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return EmailScreen.closeInstance();
    }

	public static String getTitle()
	{
		return EmailScreen.getInstance().getBaseTitle();
	}
}
