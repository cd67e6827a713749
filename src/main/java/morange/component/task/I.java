package morange.component.task;

import unnamed.CalendarItemView;
import unnamed.DualImageSource;
import unnamed.TaskListPage;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return TaskListPage.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return TaskListPage.takeInstance();
    }

	public static String getTitle()
	{
		return TaskListPage.getInstance().getTitle2();
	}
}
