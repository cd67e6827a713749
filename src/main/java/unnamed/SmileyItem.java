/*
 * Holds the table of smiley codes used to find smileys in chat text, and represents one smiley as
 * a single-line picker item whose icon is a region of a shared image strip.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SmileyItem extends OptionItem
{
    public static final String smileyCodes[] = {
        ":)", ":D", ":(", ":S", ":P", ";)", ":-O", "(H)", ":'(", ":@", 
        ":|", "(L)", "(U)"
    };
    /**
     * Filled with i * 14 for each code at class load.
     */
    public static final int smileyOffsets[] = new int[smileyCodes.length];
    public String smileyCode;
    private Image image;

    static 
    {
        for(int i = 0; i < smileyCodes.length; i++)
            smileyOffsets[i] = i * 14;

    }

    /**
     * Case-insensitive, first match in table order wins, -1 when none matches. Example: "x:d" at
     * offset 1 matches ":D" and returns 1.
     */
    public static int findSmileyAt(String text, int offset)
    {
        for(int j = 0; j < smileyCodes.length; j++)
            if(text.regionMatches(true, offset, smileyCodes[j], 0, smileyCodes[j].length()))
                return j;

        return -1;
    }

    public SmileyItem(String code, Image smileysImage, int regionX, int regionY, int regionWidth, int regionHeight)
    {
        super(null);
        smileyCode = code;
        image = smileysImage;
        super.setIconRegion(true, regionX, regionY, regionWidth, regionHeight);
    }

    public final Image getIcon()
    {
        return image;
    }

    public final String getTextAt(int i)
    {
        return smileyCode;
    }

    public final byte getMaxLines()
    {
        return 1;
    }
}
