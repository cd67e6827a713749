package morange.component.contact;

import unnamed.CalendarItemView;
import unnamed.ContactScreen2;
import unnamed.DualImageSource;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return ContactScreen2.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return ContactScreen2.release();
    }

	public static String getTitle()
	{
		return ContactScreen2.getInstance().getTitle2();
	}
}
