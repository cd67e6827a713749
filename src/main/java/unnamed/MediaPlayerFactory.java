package unnamed;

public final class MediaPlayerFactory {
  public static KeyValueStore createPlayer() {
    try {
      Class.forName("javax.microedition.media.Manager");
      Class.forName("javax.microedition.media.Player");
      Class.forName("javax.microedition.media.PlayerListener");
      return (KeyValueStore) Class.forName("unnamed.AudioPlayer").newInstance();
    } catch (Throwable e) {
      return null;
    }
  }
}
