package unnamed;

public interface EventHandler {
    boolean accept(ImageLoadListener callback);

    void onDone();
}
