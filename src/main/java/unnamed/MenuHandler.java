package unnamed;

public interface MenuHandler {
    void attach(ProgressListener listener);
}
