package unnamed;

public interface CameraCapture {
    boolean capturePicture(ImageLoadListener callback);

    void showSettings();
}
