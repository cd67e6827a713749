package morange.component.email;

import unnamed.CalendarItemView;
import unnamed.ComponentFactory;
import unnamed.EmailScreen;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return EmailScreen.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return EmailScreen.closeInstance();
    }

	public static String getTitle()
	{
		return EmailScreen.getInstance().getTitle2();
	}
}
