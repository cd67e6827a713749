package unnamed;

public interface DualImageSource {
    public CalendarItemView getNormalIcon();

    public CalendarItemView getSelectedIcon();
}
