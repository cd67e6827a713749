package morange.component.contact;

import unnamed.AppComponent;
import unnamed.ContactScreen2;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return ContactScreen2.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return ContactScreen2.release();
    }

	public static String getTitle()
	{
		return ContactScreen2.getInstance().getBaseTitle();
	}
}
