/*
 * Email provider contract that opens a compose view with recipient, subject, body, attachments and
 * a source email.
 */
package unnamed;

import java.util.Vector;

public interface EmailService extends NamedProvider {
    public void composeEmail(String to, String toName, String subject, String body, Vector attachments, Object sourceEmail);
}
