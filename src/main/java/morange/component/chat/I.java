package morange.component.chat;

import unnamed.CalendarItemView;
import unnamed.ChatAccounts;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return ChatAccounts.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return ChatAccounts.shutdown();
    }

	public static String getTitle()
	{
		return ChatAccounts.getInstance().getTitle2();
	}
}
