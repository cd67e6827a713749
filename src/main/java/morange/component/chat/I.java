/*
 * Exposes the shared ChatAccounts as a ComponentFactory: getComponent returns the singleton,
 * releaseComponent returns the result of shutdown, and getTitle reads its base title.
 */
package morange.component.chat;

import unnamed.AppComponent;
import unnamed.ChatAccounts;
import unnamed.ComponentFactory;

public class I implements ComponentFactory
{
    public final AppComponent getComponent()
    {
        return ChatAccounts.getInstance();
    }

    public final AppComponent releaseComponent()
    {
        return ChatAccounts.shutdown();
    }

	public static String getTitle()
	{
		return ChatAccounts.getInstance().getBaseTitle();
	}
}
