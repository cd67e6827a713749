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
        Vector vector = queue;
        synchronized (vector)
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
        Vector vector = queue;
        synchronized (vector)
        {
            queue.removeElement(view);
        }
    }

    public final void run()
    {
        while (true)
        {
            Vector vector = queue;
            synchronized (vector)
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
                Vector vector1 = queue;
                synchronized (vector1)
                {
                    if (queue.isEmpty())
                        break;
                }
                Vector vector2 = queue;
                synchronized (vector2)
                {
                    current = (SmartView)queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (current != null)
                {
                    current.layoutItems();
                    Vector vector3 = queue;
                    synchronized (vector3)
                    {
                        current = null;
                    }
                }
            }
        }
    }
}
