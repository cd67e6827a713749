package morange.component.files;

import unnamed.CalendarItemView;
import unnamed.ComponentFactory;
import unnamed.FileBrowser2;

public class I implements ComponentFactory
{
    public final CalendarItemView getComponent()
    {
        return FileBrowser2.getInstance();
    }

    public final CalendarItemView releaseComponent()
    {
        return FileBrowser2.detach();
    }

	public static String getTitle()
	{
		return FileBrowser2.getInstance().getTitle2();
	}
}
