package unnamed;

// Colour constants shared by the widgets.
public final class Colors {
    // scroll bar columns, left to right; length = pixel width
    public static final int[] pageTrack = {0xcccccc, 0xeeeeee, 0xeeeeee, 0xcccccc};
    public static final int[] pageThumb = {0x6688cc, 0x99bbee, 0x99bbee, 0x6688cc};
    // shadow gradient, dark to light; length = shadow width
    public static final int[] bevelColors = {0x888888, 0xbbbbbb, 0xdddddd};
    // alternating row backgrounds (OptionItem.setBackColor)
    public static final int[] rowColors = {0xffffff, 0xeef3fc};

    /**
     * All values are 0xRRGGBB, as Graphics.setColor expects.
     */
    public static final int selectionColor = 0x99bbee;
    public static final int highlightColor = 0x3366cc;
    public static final int menuCursorColor = 0xCCCCFF;
    public static final int incomingColor = 0x880000;

    // carousel dots
    public static final int NORMAL = 0xcccccc;
    /**
     * The darker shade of each pair marks the dot of the selected page.
     */
    public static final int SELECTED = 0x888888;
    public static final int UNREAD = 0xffcc99;
    public static final int UNREAD_SELECTED = 0xff8800;
}
