package unnamed;

public interface ApplyListener {
    void onApply();
}
