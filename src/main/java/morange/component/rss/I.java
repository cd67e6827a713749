package morange.component.rss;

import unnamed.CalendarItemView;
import unnamed.DualImageSource;
import unnamed.RssRootScreen;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return RssRootScreen.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return RssRootScreen.destroyInstance();
    }

	public static String getTitle()
	{
		return RssRootScreen.getInstance().getTitle2();
	}
}
