/*
 * Takes one still picture from the device camera with the Mobile Media API. capturePicture
 * realizes a capture player and shows its video on a full-screen canvas. A key press or pointer
 * release on that canvas then takes one snapshot on a background thread. The thread restores the
 * previous screen, closes the player and decodes the bytes into a preview with Use and Discard,
 * and Use passes the data and image to the listener. Failures show an error dialog when the
 * listener is a BaseScreen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class bf implements CameraCapture, CommandListener {

    /**
     * Width/height pairs chosen by resolutionIndex. Entry 0 is {-1,-1}, which makes
     * snapshotImageType send the encoding with no size.
     */
    public static final int[][] RESOLUTIONS = new int[][] {
        {-1, -1}, {120, 160}, {240, 320}, {288, 352}, {480, 640}, {160, 120}, {320, 240}, {352, 288}, {640, 480}
    };
    /**
     * -1 until currentResolution reads the stored setting.
     */
    public static int resolutionIndex = -1;
    private Command useCommand = new Command(Lang.translate("Use"), Command.SCREEN, 0);
    private Command discardCommand = new Command(Lang.translate("Discard"), Command.BACK, 1);
    private PictureListener callback;
    public ImageView previewScreen;
    public Image capturedImage;
    public byte[] imageData;
    private Displayable previousScreen;
    private VideoControl videoControl;
    private Player player;

    /**
     * Example: 320 by 240 with JPEG gives "encoding=jpeg&width=320&height=240".
     */
    public static String snapshotImageType(int width, int height) {
        return (width > 0 && height > 0) ? SnapshotSupport.snapshotEncoding + "&width=" + width + "&height=" + height : SnapshotSupport.snapshotEncoding;
    }

    public static Player createPlayer(String options) {
        Player p = null;
        try {
            p = Manager.createPlayer("capture://image" + (StringUtil.isEmpty(options) ? "" : "?" + options));
        } catch(Exception e) {
            try {
                p = Manager.createPlayer("capture://video" + (StringUtil.isEmpty(options) ? "" : "?" + options));
            } catch(Exception ee) {
            }
        }
        return p;
    }

    /**
     * Both commands close the preview; only Use then passes the picture to the callback.
     */
    public final void commandAction(Command cmd, Displayable dsp) {
        if(cmd == this.discardCommand) {
            this.previewScreen.goBack();
        } else if(cmd == this.useCommand) {
            this.previewScreen.goBack();
            this.callback.onPictureTaken(this.imageData, this.capturedImage);
        }
    }

    /**
     * When the bytes are null or cannot be decoded, an error dialog is shown and no preview is
     * opened.
     */
    private void onImageCaptured(byte[] bytes) {
        this.imageData = bytes;
        this.capturedImage = (this.imageData == null) ? null : ImageLoader.decode(this.imageData, 0, this.imageData.length);
        if(this.capturedImage == null) {
            if(this.callback instanceof BaseScreen) {
                ((BaseScreen) this.callback).addMenu(Lang.translate("Error"), Lang.translate("Cannot capture the picture."), 1);
            }
            return;
        }
        Vector cmds = new Vector();
        cmds.addElement(this.useCommand);
        cmds.addElement(this.discardCommand);
        this.previewScreen = new ImageView();
        this.previewScreen.setImage(Lang.translate("Preview"), this.capturedImage, cmds, this);
    }

    private void restoreScreen() {
        MORANGE.instance.display.setCurrent(this.previousScreen);
        // Polls every 200 ms until the previous screen is actually current, and only then stops
        // and closes the player.
        while(MORANGE.instance.display.getCurrent() != this.previousScreen) {
            try {
                Thread.sleep(200);
            } catch(Exception e) {
            }
        }
        if(this.player != null) {
            try {
                this.player.stop();
            } catch(Exception e) {
            }
            this.player.close();
        }
        this.previousScreen = null;
        this.videoControl = null;
        this.player = null;
    }

    private Canvas createCanvas() {
        Canvas cs = new Canvas() {
            // Set on the first key or tap, so each canvas takes at most one snapshot.
            private boolean taken;

            private void takeSnapshot() {
                if(this.taken) {
                    return;
                }
                this.taken = true;
                // getSnapshot runs on its own thread, so the input event handler returns at once.
                Thread thr = new Thread() {

                    public final void run() {
                        byte[] bytes = null;
                        try {
                            int[] res = bf.currentResolution();
                            String enc = bf.snapshotImageType(res[0], res[1]);
                            MORANGE.instance.log.logLine("Cam: " + enc);
                            bytes = bf.this.videoControl.getSnapshot(enc);
                        } catch(Exception e) {
                            MORANGE.instance.log.logLine("Snapshot: " + e);
                        }
                        // Runs even when the snapshot failed. Null bytes then lead onImageCaptured
                        // to show the error dialog.
                        restoreScreen();
                        onImageCaptured(bytes);
                    }
                };
                thr.start();
            }

            public final void keyPressed(int key) {
                takeSnapshot();
            }

            public final void pointerReleased(int x, int y) {
                takeSnapshot();
            }

            public final void paint(Graphics g) {
            }
        };
        cs.setFullScreenMode(true);
        return cs;
    }

    private static int[] currentResolution() {
        if(resolutionIndex < 0) {
            // Example: a missing setting parses "0", giving entry 0 with no size. Any index
            // outside the table also falls back to entry 0.
            resolutionIndex = Integer.parseInt(ConfigStore.loadConfigOrDefault("CAM_DEFAULT_RESOLUTION", "0"));
        }
        return (resolutionIndex >= 0 && resolutionIndex < RESOLUTIONS.length) ? RESOLUTIONS[resolutionIndex] : RESOLUTIONS[0];
    }

    public final void showSettings() {
        new CameraSettings().show();
    }

    /**
     * The player is realized before the control is requested, and the display mode is set before
     * the size and start. The canvas becomes current before the video is made visible. Returns
     * true once the live view shows, and the picture arrives later through the listener. On
     * failure it clears the player, control and callback and returns false.
     */
    public final boolean capturePicture(PictureListener listener) {
        try {
            this.callback = listener;
            this.previousScreen = MORANGE.instance.display.getCurrent();
            this.player = createPlayer(null);
            if(this.player == null) {
                throw new Exception("Cannot initialize player.");
            }
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            if(this.videoControl == null) {
                throw new Exception("VideoControl not initialized.");
            }
            Canvas canvas = createCanvas();
            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            this.videoControl.setDisplaySize(canvas.getWidth(), canvas.getHeight());
            this.player.start();
            MORANGE.instance.display.setCurrent(canvas);
            this.videoControl.setVisible(true);
            return true;
        } catch(Exception e) {
            MORANGE.instance.log.logLine("VideoCapture not supported: " + e);
        }
        this.player = null;
        this.videoControl = null;
        if(listener instanceof BaseScreen) {
            ((BaseScreen) listener).addMenu(Lang.translate("Error"), Lang.translate("Cannot capture the picture."), 1);
        }
        this.callback = null;
        return false;
    }
}
