package morange.component.files;

import unnamed.CalendarItemView;
import unnamed.DualImageSource;
import unnamed.FileBrowser2;

public class I implements DualImageSource
{
    public final CalendarItemView getNormalIcon()
    {
        return FileBrowser2.getInstance();
    }

    public final CalendarItemView getSelectedIcon()
    {
        return FileBrowser2.detach();
    }

	public static String getTitle()
	{
		return FileBrowser2.getInstance().getTitle2();
	}
}
