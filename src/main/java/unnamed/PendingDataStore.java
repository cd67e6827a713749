/*
 * Record store named PendingDataStore plus a caller-given suffix.
 */
package unnamed;

public final class PendingDataStore extends RecordStoreWrapper {
	public PendingDataStore(final String suffix) {
		super("PendingDataStore");

		addNameSuffix(suffix);
	}
}
