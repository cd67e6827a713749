/*
 * Anything that reports its progress to an attached ProgressListener.
 */
package unnamed;

public interface ProgressSource {
    void attach(ProgressListener listener);
}
