/*
 * Sends text to a number and reports a boolean result.
 */
package unnamed;

public interface TextMessageSender {
    public boolean send(String number, String text);
}
