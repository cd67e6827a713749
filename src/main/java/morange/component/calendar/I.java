/*
 * Exposes the shared CalendarScreen as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of closeInstance, and getTitle reads its base title.
 */
package morange.component.calendar;

import unnamed.AppComponent;
import unnamed.CalendarScreen;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return CalendarScreen.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return CalendarScreen.closeInstance();
    }

	public static String getTitle()
	{
		return CalendarScreen.getInstance().getBaseTitle();
	}
}
