/*
 * Spreads a scroll amount over about 200 ms. start sends one unit at once, then queues run on the
 * display thread with callSerially, and each run queues itself again. Each run sends a step in
 * proportion to the time since the last one, at least 1: with an amount of 100, 20 ms gives 10.
 * After 200 ms the rest, step minus applied, is sent in one call and queuing stops.
 */
package unnamed;

import Main.MORANGE;

public final class ScrollAccelerator implements Runnable {
    public ValueListener target;
    private int direction;
    private int step;
    private int applied;
    private long startTime = -1;
    private long lastStepTime = -1;

    public ScrollAccelerator(ValueListener listener) {
        target = listener;
    }

    public final void start(int amount) {
        direction = amount >= 0 ? 1 : -1;
        step = Math.abs(amount);
        startTime = System.currentTimeMillis();
        lastStepTime = -1;
        applied = 1;
        target.onValue(direction * 1, this);
        MORANGE.instance.display.callSerially(this);
    }

    public final void run() {
        // After 200 ms the remaining amount is applied in one step
        if (System.currentTimeMillis() - startTime > 200) {
            target.onValue((step - applied) * direction, this);
            return;
        }
        int elapsed = lastStepTime < 0 ? 0 : (int)(System.currentTimeMillis() - lastStepTime);
        int delta = Math.max(1, elapsed * step / 200) * direction;
        applied += delta * direction;
        target.onValue(delta, this);
        MORANGE.instance.display.callSerially(this);
        lastStepTime = System.currentTimeMillis();
    }
}
