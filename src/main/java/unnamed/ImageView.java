package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen shows one image under the title. It scrolls with game keys or pointer drags, and the
 * offset is kept inside the image.
 */
public final class ImageView extends BaseScreen implements CommandListener {

    /**
     * Back command.
     */
    private Command backCommand = new Command(Lang.translate("Back"), Command.BACK, 3);
    /**
     * Extra commands; BACK is added only when none of them is a BACK or CANCEL command.
     */
    private Vector extraCommands;

    private CommandListener commandListener;
    /**
     * Image being displayed.
     */
    private Image image;
    /**
     * Width of the image, in pixels.
     */
    public int imageWidth;
    /**
     * Height of the image, in pixels.
     */
    public int imageHeight;
    /**
     * Offset from image starting to draw, in pixels.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Step of scrolling.
     */
    public int scrollStep = 10;

    /**
     * Last pointer position of a press or drag.
     */
    private int touchX = -1;
    private int touchY = -1;

    public ImageView() {
        setCanvasCommandListener(this);
    }

    /**
     * Resets the scroll offsets and the image size.
     */
    private void resetScroll() {
        scrollX = 0;
        scrollY = 0;
        imageWidth = 0;
        imageHeight = 0;
    }

    /**
     * @see #setImage(String, Image, Vector, javax.microedition.lcdui.CommandListener)
     */
    public final void setImage(String title, Image image) {
        setImage(title, image, null, null);
    }

    /**
     * Sets the image to display. If the image is not null, the screen is shown at once. To add additional commands to go back to caller
     * screens, use this method other than {@link #setImage(String, Image)}.
     *
     * @param title corresponding title
     * @param image image to display
     * @param commands additional commands. A BACK command is added unless one of them is a BACK or CANCEL command
     * @param callback who to call back when non-BACK commands are clicked
     */
    public final void setImage(String title, Image image, Vector commands, CommandListener callback) {
        extraCommands = commands;
        commandListener = callback;

        resetScroll();
        setTitle(title);

        // With a null image, the commands, title and scroll are still reset, but the screen is not
        // shown.
        if (image == null) {
            return;
        }
        this.image = image;
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        requestRepaint();
        super.show();
    }

    public final Vector getCommands() {
        Vector v = new Vector();

        // A caller's own BACK or CANCEL command replaces this screen's Back. Such a command goes
        // to the callback, not to goBack.
        boolean addBack = true;
        if (extraCommands != null) {
            for (int i = 0; i < extraCommands.size(); i++) {
                Command item = (Command) extraCommands.elementAt(i);
                addCommandSorted(v, item);
                if (item.getCommandType() == Command.BACK || item.getCommandType() == Command.CANCEL) {
                    addBack = false;
                }
            }
        }
        if (addBack) {
            addCommandSorted(v, backCommand);
        }

        return v;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only this screen's own Back calls goBack. Every other command goes to the callback and
        // is dropped when there is none.
        if (command == backCommand) {
            goBack();
            return;
        }

        if (commandListener != null) {
            commandListener.commandAction(command, displayable);
        }
    }

    public final void goBack() {
        // This drops the screen's reference to the image once the screen is left.
        image = null;
        super.goBack();
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public final void pointerReleased(int x, int y) {
        touchX = -1;
        touchY = -1;
    }

    public final void pointerDragged(int x, int y) {
        // A value of -1 means no press is in progress. A drag without a press only records the
        // position.
        if (touchX != -1 && touchY != -1) {
            // The content follows the pointer, so dragging 20 px to the left raises scrollX by 20.
            scrollTo(scrollX + touchX - x, scrollY + touchY - y);
        }
        touchX = x;
        touchY = y;
    }

    /**
     * Scrolls to given pixels position, kept inside the image.
     *
     * @param x horizontal offset into the image
     * @param y vertical offset into the image
     */
    private void scrollTo(int x, int y) {
        // The upper limit is applied before the lower one. An image smaller than the view then
        // ends at offset 0, not a negative one. Example: with image height 100 and view height
        // 200, the limit is -100, which then becomes 0.
        int height = screenHeight - getTitleHeight();
        if (y > imageHeight - height) {
            y = imageHeight - height;
        }
        if (x > imageWidth - screenWidth) {
            x = imageWidth - screenWidth;
        }

        if (y < 0) {
            y = 0;
        }
        if (x < 0) {
            x = 0;
        }
        scrollX = x;
        scrollY = y;
        requestRepaint();
    }

    public final boolean handleKey(int key) {
        // Only the four direction game actions scroll. Any other key returns false so the caller
        // can handle it.
        switch (gameAction(key)) {
            case Canvas.DOWN: // down
                scrollTo(scrollX, scrollY + scrollStep);
                break;
            case Canvas.UP: // up
                scrollTo(scrollX, scrollY - scrollStep);
                break;
            case Canvas.RIGHT: // right
                scrollTo(scrollX + scrollStep, scrollY);
                break;
            case Canvas.LEFT: // left
                scrollTo(scrollX - scrollStep, scrollY);
                break;
            default:
                return false;
        }

        return true;
    }

    public final void paintContent(Graphics g) {
        int cw = screenWidth;
        int ch = screenHeight;

        g.setFont(font);
        
        super.paintTitle(g, 0, cw);

        Image image = this.image;
        if (image != null) {
            int x = 0, y = getTitleHeight();
            // At most one view's worth of the image is drawn from the scroll offsets. A narrower
            // image is centred: with a screen 240 wide and an image 200 wide, x is 20.
            int w = Math.min(imageWidth, cw);
            int h = Math.min(imageHeight, ch - getTitleHeight());

            if (imageWidth < cw) {
                x = (cw - imageWidth) / 2;
            }
            // center vertically in the area below the title
            if (imageHeight < ch - getTitleHeight()) {
                y = getTitleHeight() + (ch - getTitleHeight() - imageHeight) / 2;
            }

            g.drawRegion(
                    image,
                    scrollX, scrollY,
                    w, h,
                    0,
                    x, y,
                    0);
        }
    }
}
