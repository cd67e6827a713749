/*
 * Declares a single callback that receives an integer progress percentage.
 */
package unnamed;

public interface ProgressListener {
    public void onProgress(int percentage);
}
