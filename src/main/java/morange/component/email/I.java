package morange.component.email;

import unnamed.CalendarItemView;
import unnamed.DualImageSource;
import unnamed.EmailScreen;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return EmailScreen.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return EmailScreen.closeInstance();
    }

	public static String getTitle()
	{
		return EmailScreen.getInstance().getTitle2();
	}
}
