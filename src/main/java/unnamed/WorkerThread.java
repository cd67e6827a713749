/*
 * Runs layoutItems on queued views, one at a time, in a single background thread started when the
 * class loads. enqueue skips a view that is already queued or being laid out, and dequeue removes
 * a pending one; both lock the queue, which also serves as the wait monitor. run sleeps while the
 * queue is empty and then drains it in first-in, first-out order.
 */
package unnamed;

import java.util.Vector;

public final class WorkerThread extends Thread
{
    private static final WorkerThread instance = new WorkerThread();
    private SmartView current;
    private Vector queue;

    private WorkerThread()
    {
        queue = new Vector();
        start();
    }

    public static WorkerThread getInstance()
    {
        return instance;
    }

    public final void enqueue(SmartView view)
    {
        synchronized (queue)
        {
            if (current != view && !queue.contains(view))
            {
                queue.addElement(view);
                queue.notifyAll();
            }
        }
    }

    public final void dequeue(SmartView view)
    {
        synchronized (queue)
        {
            queue.removeElement(view);
        }
    }

    public final void run()
    {
        while (true)
        {
            synchronized (queue)
            {
                if (queue.isEmpty())
                    try
                    {
                        queue.wait();
                    }
                    catch (Exception exception) { }
            }
            // drain the queue before waiting again
            while (true)
            {
                synchronized (queue)
                {
                    if (queue.isEmpty())
                        break;
                }
                synchronized (queue)
                {
                    current = (SmartView)queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (current != null)
                {
                    current.layoutItems();
                    // current is cleared under the lock, so enqueue can queue the same view again
                    // once its layout has finished.
                    synchronized (queue)
                    {
                        current = null;
                    }
                }
            }
        }
    }
}
