/*
 * Named provider that can prepare a phone call to a given number.
 */
package unnamed;

public interface MoTalkApi extends NamedProvider {
    public void prepareCall(String number);
}
