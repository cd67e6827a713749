package morange.component.calendar;

import unnamed.CalendarItemView;
import unnamed.CalendarScreen;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return CalendarScreen.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return CalendarScreen.computeTotalHeight();
    }

	public static String getTitle()
	{
		return CalendarScreen.getInstance().getTitle2();
	}
}
