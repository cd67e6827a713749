/*
 * Callback receiving an integer delta together with the object that produced it.
 */
package unnamed;

public interface ValueListener
{

    void onValue(int delta, Object source);
}
