package unnamed;

import javax.microedition.lcdui.Image;

public final class SmileyItem extends OptionItem
{
    public static final String smileyCodes[] = {
        ":)", ":D", ":(", ":S", ":P", ";)", ":-O", "(H)", ":'(", ":@", 
        ":|", "(L)", "(U)"
    };
    public static final int smileyOffsets[] = new int[smileyCodes.length];
    public String text2;
    private Image image;

    static 
    {
        for(int i = 0; i < smileyCodes.length; i++)
            smileyOffsets[i] = i * 14;

    }

    public static int findSmileyAt(String s, int i)
    {
        for(int j = 0; j < smileyCodes.length; j++)
            if(s.regionMatches(true, i, smileyCodes[j], 0, smileyCodes[j].length()))
                return j;

        return -1;
    }

    public SmileyItem(String s, Image image1, int i, int j, int k, int l)
    {
        super(null);
        text2 = s;
        image = image1;
        super.setIconRegion(true, i, j, k, l);
    }

    public final Image getIcon()
    {
        return image;
    }

    public final String getTextAt(int i)
    {
        return text2;
    }

    public final byte getMaxLines()
    {
        return 1;
    }
}
