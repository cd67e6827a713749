package unnamed;

import java.util.Vector;

public final class EmailInterface implements EmailService {
	public static EmailInterface instance;
	
	public EmailInterface() { ServiceRegistry.register(this); }
	
	public final static void dispose() { ServiceRegistry.unregister(instance); instance=null; }
	
	public final static void ensureInstance() { if (instance!=null) return; instance=new EmailInterface(); }
	
	public final String getName() { return "EmailInterface"; }

	public final void sendEmail(String to,String subject,String body,String attachmentName,Vector attachments,Object callback) {
	    ComposeEmailForm form=new ComposeEmailForm();
	    form.compose(to,subject,null,body,attachmentName, attachments,(EmailMessage)callback);
	}
}
