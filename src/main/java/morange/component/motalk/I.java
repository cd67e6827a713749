/*
 * Exposes the shared MoTalkScreen as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of close, and getTitle reads its base title.
 */
package morange.component.motalk;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.MoTalkScreen;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return MoTalkScreen.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return MoTalkScreen.close();
    }

	public static String getTitle()
	{
		return MoTalkScreen.getInstance().getBaseTitle();
	}
}
