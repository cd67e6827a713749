package morange.component.rss;

import unnamed.CalendarItemView;
import unnamed.ComponentFactory;
import unnamed.RssRootScreen;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return RssRootScreen.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return RssRootScreen.destroyInstance();
    }

	public static String getTitle()
	{
		return RssRootScreen.getInstance().getTitle2();
	}
}
