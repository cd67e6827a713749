package morange.component.task;

import unnamed.CalendarItemView;
import unnamed.ComponentFactory;
import unnamed.TaskListPage;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return TaskListPage.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return TaskListPage.takeInstance();
    }

	public static String getTitle()
	{
		return TaskListPage.getInstance().getTitle2();
	}
}
