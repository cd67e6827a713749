/*
 * Compile-only stand-in for the JSR-135 (MMAPI) type javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 lacks (its MMAPI has no GUIControl either, so this extends Control).
 * Only the members the MIDlet uses are declared; keep it out of the MIDlet jar: the real phone supplies it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    public static final int USE_DIRECT_VIDEO = 1;

    public Object initDisplayMode(int mode, Object arg);

    public void setDisplaySize(int width, int height) throws MediaException;

    public void setVisible(boolean visible);

    public byte[] getSnapshot(String imageType) throws MediaException;
}
