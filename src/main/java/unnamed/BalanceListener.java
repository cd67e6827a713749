/*
 * Callback interface notified when a balance value has changed.
 */
package unnamed;

public interface BalanceListener {
    void onBalanceChanged();
}
