package unnamed;

/**
 * A generic listener interface for time events.
 */
public interface TimeListener {
	// Public methods:
	public void onDateSelected(long time);
}
