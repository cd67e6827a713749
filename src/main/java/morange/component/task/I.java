/*
 * Exposes the shared TaskListPage as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of takeInstance, and getTitle reads its base title.
 */
package morange.component.task;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.TaskListPage;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return TaskListPage.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return TaskListPage.takeInstance();
    }

	public static String getTitle()
	{
		return TaskListPage.getInstance().getBaseTitle();
	}
}
