package unnamed;

public interface ComponentFactory {
    public CalendarItemView getComponent();

    public CalendarItemView releaseComponent();
}
