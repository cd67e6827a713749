/*
 * Registers itself with ServiceRegistry as the email service and opens a compose form for each
 * compose request. ensureInstance creates the shared instance only once, and dispose unregisters
 * it and clears it.
 */
package unnamed;

import java.util.Vector;

public final class EmailInterface implements EmailService {
	public static EmailInterface instance;
	
	public EmailInterface() { ServiceRegistry.register(this); }
	
	public final static void dispose() { ServiceRegistry.unregister(instance); instance=null; }
	
	public final static void ensureInstance() { if (instance!=null) return; instance=new EmailInterface(); }
	
	public final String getName() { return "EmailInterface"; }

	public final void composeEmail(String to,String toName,String subject,String body,Vector attachments,Object sourceEmail) {
	    // sourceEmail must be null or an EmailMessage, otherwise the cast throws
	    // ClassCastException.
	    new ComposeEmailForm().compose(to,toName,null,subject,body, attachments,(EmailMessage)sourceEmail);
	}
}
