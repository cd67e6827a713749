/*
 * Media contract: play bundled sounds, open URL players, report readiness and supported protocols.
 */
package unnamed;

public interface MediaPlayer {
    
    void playSound(String resourcePath);
    
    void openPlayer(String url, String mediaType);
    
    boolean isReady();
    
    String[] getSupportedProtocols(String mediaType);
}
