package morange.component.calendar;

import unnamed.CalendarItemView;
import unnamed.CalendarScreen;
import unnamed.DualImageSource;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return CalendarScreen.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return CalendarScreen.computeTotalHeight();
    }

	public static String getTitle()
	{
		return CalendarScreen.getInstance().getTitle2();
	}
}
