/*
 * Turns pointer events into taps, long presses, drag scrolling and momentum flings on a SmartView.
 * A press starts a background thread that waits up to 300 ms and fires a long-press click unless
 * it is woken early by a drag or release. A quick drag followed by release starts a thread that
 * scrolls with decaying velocity. startAction passes the action code to each new thread through
 * actionLock and blocks until that thread has taken it.
 */
package unnamed;

public final class ScrollFlinger implements Runnable {

   private SmartView target;

   private byte pendingAction = -1;
   private final Object actionLock = new Object();

   private int lastY = -1;
   private long elapsedMs = 0;
   private int deltaY = 0;

   private volatile long pressTime = 0;
   private int startY = -1,
           startX = -1;
   private boolean dragged = false,
           skipNextFling = false;

   /**
    * A movement of one thirty-second of the screen height, set in setTarget and shared by all
    * instances.
    */
   private static int dragThreshold;

   private final Object waitLock = new Object();

   private volatile int velocity;
   private int step = 10;

   public final void setTarget(SmartView target) {
      this.target = target;
      dragThreshold = BaseScreen.screenHeight / 32;
   }

   /**
    * The long press fires only if the full 300 ms passed without a notify and the press is still
    * held; onRelease resets pressTime to 0.
    */
   private void checkLongPress() {
      try {
         long start = System.currentTimeMillis();
         synchronized (waitLock) {
            waitLock.wait(300);
         }

         if (System.currentTimeMillis() - start >= 300 /*ms*/ && pressTime > 0) {
            target.clickAt(startX, startY, 1);
         }
      } catch (Exception e) {
      }
   }

   public final void onPress(int x, int y) {
      // A new press arriving within 600 ms of an unreleased press is ignored.
      if (pressTime > 0 && System.currentTimeMillis() - pressTime <= 600) {
         return;
      }

      // A press during a fling does not start long-press detection. Zeroing velocity below ends
      // the fling loop, and the flag stops the matching release from counting as a tap.
      if (velocity <= 0) {
         startAction((byte) 1);
      } else {
         skipNextFling = true;
      }

      pressTime = System.currentTimeMillis();
      startX = x;
      startY = y;

      dragged = false;
      elapsedMs = deltaY = velocity = 0;

      lastY = y;
   }

   public final void onRelease(int x, int y) {
      synchronized (waitLock) {
         waitLock.notifyAll();
      }

      // Held to at least 1 ms so that fling never divides by zero.
      elapsedMs = Math.max(1, System.currentTimeMillis() - pressTime);
      deltaY = y - startY;

      pressTime = 0;
      startY = startX = 0;

      // Example: a drag of 120 px released after 200 ms flings, while a drag lasting more than 600
      // ms simply stops where it is.
      if (dragged && elapsedMs <= 600) {
         startAction((byte) 2);
      } else if (!dragged) {
         if (skipNextFling) {
            skipNextFling = false;
         } else {
            target.clickAt(x, y, 3);
         }
      }

      dragged = false;
      lastY = -1;
   }

   public final void onDrag(int x, int y) {
      // Ignores drags at negative x or over the scrollbar column.
      if (x < 0 || x >= BaseScreen.screenWidth - BaseScreen.getScrollbarWidth()) {
         return;
      }

      dragged = Math.abs(startX - x) > dragThreshold
              || Math.abs(startY - y) > dragThreshold;
      if (dragged) {
         synchronized (waitLock) {
            waitLock.notifyAll();
         }

         if (lastY >= 0) {
            // Moving the finger up (y decreasing) increases the offset by the same number of
            // pixels. The selection is cleared once it scrolls out of view.
            target.setScrollOffsetClamped(target.scrollOffset + (lastY - y));
            if (!target.isItemVisible(target.selectedIndex)) {
               target.selectedIndex = -1;
            }
         }
      }
      
      lastY = y;
   }

   private void fling() {
      // Example: deltaY = -120 over 200 ms gives 600 px/s with direction +1. Each pass moves
      // velocity × elapsed ms / 1000 pixels and lowers velocity by step (10), so the fling ends
      // after 60 passes or as soon as the target changes.
      velocity = Math.abs(deltaY * 1000 / (int) elapsedMs); // pixel/sec

      SmartView currentTarget = target;
      int direction = deltaY > 0 ? -1 : +1;
      long now = System.currentTimeMillis();
      while (velocity > 0 && currentTarget == target) {
         int delta = (int) (velocity * direction * ((System.currentTimeMillis() - now)) / 1000);
         now = System.currentTimeMillis();

         currentTarget.setScrollOffsetClamped(currentTarget.scrollOffset + delta);
         BaseScreen.canvas.serviceRepaints();

         velocity -= step;
      }
   }

   /**
    * Waiting until run has read pendingAction keeps a later startAction from overwriting the code
    * before the thread sees it.
    */
   private void startAction(byte a) {
      synchronized (actionLock) {
         this.pendingAction = a;

         new Thread(this).start();

         try {
            actionLock.wait();
         } catch (Exception e) {
         }
      }
   }

   public final void run() {
      final byte action;

      synchronized (actionLock) {
         action = pendingAction;
         pendingAction = -1;
         actionLock.notifyAll();
      }

      if (action == 1) {
         checkLongPress();

      } else if (action == 2) {
         fling();

      }
   }
}
