/*
 * Writable service messages, plus two shared empty-payload constant instances.
 */
package unnamed;

public interface ServiceMessage extends Writable {
    public static final ServiceMessage outOfMemory = new EmptyPayload();
    public static final ServiceMessage transmissionFailed = new EmptyPayload();
}
