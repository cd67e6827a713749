package unnamed;

public interface Selectable {
    int getWidth();
    int getHeight();
    int getSelectedIndex();
    void refresh();
    void clearSelection();
    void setSize(int y, int offset);
}
