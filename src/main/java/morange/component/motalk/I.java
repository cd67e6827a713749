package morange.component.motalk;

import unnamed.CalendarItemView;
import unnamed.DualImageSource;
import unnamed.MoTalkScreen;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return MoTalkScreen.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return MoTalkScreen.close();
    }

	public static String getTitle()
	{
		return MoTalkScreen.getInstance().getTitle2();
	}
}
