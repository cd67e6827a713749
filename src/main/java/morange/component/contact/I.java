package morange.component.contact;

import unnamed.CalendarItemView;
import unnamed.ContactScreen2;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return ContactScreen2.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return ContactScreen2.release();
    }

	public static String getTitle()
	{
		return ContactScreen2.getInstance().getTitle2();
	}
}
