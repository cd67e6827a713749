/*
 * Registers the task component's status icons and its own icon with Images under new key objects
 * at class load. An exception stops registration at that point and is swallowed, leaving the later
 * icons unregistered.
 */
package unnamed;

public final class TaskIcons extends Images
{

    public TaskIcons()
    {
    }

    /**
     * The keys are plain objects, so lookups through Images work by identity only.
     */
    public static Object notStartedIcon;
    public static Object inProgressIcon;
    public static Object completedIcon;
    public static Object waitingIcon;
    public static Object deferredIcon;
    public static Object taskIcon;

    static 
    {
        notStartedIcon = new Object();
        inProgressIcon = new Object();
        completedIcon = new Object();
        waitingIcon = new Object();
        deferredIcon = new Object();
        taskIcon = new Object();
        try
        {
            Images.register(notStartedIcon, "/task/notstarted.png");
            Images.register(inProgressIcon, "/task/inprogress.png");
            Images.register(completedIcon, "/task/completed.png");
            Images.register(waitingIcon, "/task/waiting.png");
            Images.register(deferredIcon, "/task/deferred.png");
            Images.register(taskIcon, "/task/_icon.png");
        }
        catch (Exception exception) { }
    }
}
