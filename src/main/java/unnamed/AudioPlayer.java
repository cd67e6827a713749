/*
 * Plays bundled AMR sounds one at a time through the MIDP media Manager, and hands other media to
 * a PlayerScreen. playSound starts a Player only when none is active. playerUpdate is registered
 * as that player's listener and releases it, so the next sound can start. A failure while creating
 * or starting a player turns enabled off, after which playSound returns at once.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements MediaPlayer, PlayerListener {
  public boolean enabled = true;
  private Player player;

  public final boolean isReady() {
    return enabled;
  }

  public final String[] getSupportedProtocols(String mediaType) {
    return Manager.getSupportedProtocols(mediaType);
  }

  public final void playSound(String resourceUrl) {
    if (!enabled) {
      return;
    }

    try {
      // A sound requested while another is still playing is dropped, not queued.
      if (player == null) {
        player = Manager.createPlayer(getClass().getResourceAsStream(resourceUrl), "audio/amr");
        player.addPlayerListener(this);
        player.setLoopCount(1);
        player.start();
      }
    } catch (Exception ex) {
      enabled = false;
      MORANGE.instance.log.logLine("Audio not supported: " + ex);
      if (player != null) {
        player.close();
      }
      player = null;
    }
  }

  public final void openPlayer(String mediaUrl, String mediaType) {
    new PlayerScreen(mediaUrl, mediaType).show();
  }

  public final void playerUpdate(Player source, String eventType, Object eventData) {
    if (source != player) {
      return;
    }

    // Error and end of media both close the player; the CLOSED event that follows still passes the
    // identity check and clears the field.
    if (PlayerListener.ERROR.equals(eventType)) {
      MORANGE.instance.log.logLine("PlayerError: " + (String) eventData);

      player.deallocate();
      player.close();
    } else if (PlayerListener.END_OF_MEDIA.equals(eventType)) {
      player.deallocate();
      player.close();
    } else if (PlayerListener.CLOSED.equals(eventType)) {
      player = null;
    }
  }
}
