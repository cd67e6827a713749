package unnamed;

public final class TaskIcons extends Images
{

    public TaskIcons()
    {
    }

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
            Images.load(notStartedIcon, "/task/notstarted.png");
            Images.load(inProgressIcon, "/task/inprogress.png");
            Images.load(completedIcon, "/task/completed.png");
            Images.load(waitingIcon, "/task/waiting.png");
            Images.load(deferredIcon, "/task/deferred.png");
            Images.load(taskIcon, "/task/_icon.png");
        }
        catch (Exception exception) { }
    }
}
