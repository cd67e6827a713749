package unnamed;

public interface MediaPlayer {
    
    void playSound(String key);
    
    void openPlayer(String key, String value);
    
    boolean isReady();
    
    String[] getSupportedProtocols(String mediaType);
}
