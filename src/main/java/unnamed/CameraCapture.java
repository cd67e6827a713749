/*
 * Camera hook that captures a picture into a listener callback or shows settings.
 */
package unnamed;

public interface CameraCapture {
    boolean capturePicture(PictureListener callback);

    void showSettings();
}
