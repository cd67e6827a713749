package morange.component.files;

import unnamed.AppComponent;
import unnamed.ComponentFactory;
import unnamed.FileBrowser2;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return FileBrowser2.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return FileBrowser2.detach();
    }

	public static String getTitle()
	{
		return FileBrowser2.getInstance().getBaseTitle();
	}
}
