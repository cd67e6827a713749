package morange.component.chat;

import unnamed.CalendarItemView;
import unnamed.ChatAccounts;
import unnamed.DualImageSource;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return ChatAccounts.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return ChatAccounts.shutdown();
    }

	public static String getTitle()
	{
		return ChatAccounts.getInstance().getTitle2();
	}
}
