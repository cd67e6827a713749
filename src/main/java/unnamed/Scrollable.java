/*
 * Contract for a scrollable view: sizes, offset, paging, thumb dragging.
 */
package unnamed;

public interface Scrollable {
    int getScrollHeight();
    int getPageHeight();
    int getScrollOffset();
    void pageUp();
    void pageDown();
    void dragThumbTo(int y, int grabOffset);
}
