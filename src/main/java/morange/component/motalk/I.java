package morange.component.motalk;

import unnamed.CalendarItemView;
import unnamed.ComponentFactory;
import unnamed.MoTalkScreen;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return MoTalkScreen.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return MoTalkScreen.close();
    }

	public static String getTitle()
	{
		return MoTalkScreen.getInstance().getTitle2();
	}
}
