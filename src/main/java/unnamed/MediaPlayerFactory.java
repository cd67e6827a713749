/*
 * Returns an AudioPlayer only when the media API classes load; otherwise null.
 */
package unnamed;

public final class MediaPlayerFactory {
  public static MediaPlayer createPlayer() {
    try {
      Class.forName("javax.microedition.media.Manager");
      Class.forName("javax.microedition.media.Player");
      Class.forName("javax.microedition.media.PlayerListener");
      return (MediaPlayer) Class.forName("unnamed.AudioPlayer").newInstance();
    } catch (Throwable e) {
      return null;
    }
  }
}
