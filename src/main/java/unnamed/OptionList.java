package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList extends Widget
    implements ResultListener, FieldSetter
{

    public OptionList(SmartView frame, String title, String options[], Image icons[], int selection)
    {
        super(frame, (byte)3);
        this.title = title;
        setHint(title);
        if(options == null)
            options = new String[0];
        this.options = options;
        optionImages = icons;
        selectedIndex = selection;
    }

    private void setHint(String s)
    {
        hint = s == null ? title : s;
    }

    public final void selectIndex(int i)
    {
        selectedIndex = i;
        if(selectedIndex >= options.length)
            selectedIndex = options.length - 1;
        ((BaseScreen)((Widget)this).parent).requestRepaint();
    }

    public final String getOption(int i)
    {
        return options[i];
    }

    public final int getOptionCount()
    {
        return options.length;
    }

    public final String getLabel()
    {
        return String.valueOf(selectedIndex);
    }

    public final synchronized void applyLayout(Font font, int i, int j, int k, int l)
    {
        super.applyLayout(font, i, j, k, l);
        itemWidth = l;
    }

    public final int getContentHeight()
    {
        return Images.lineHeight * 2 + 4;
    }

    public final int getContentWidth()
    {
        return itemWidth;
    }

    public final boolean isSelectableItem()
    {
        return true;
    }

    private String getSelectedText()
    {
        if(selectedIndex >= 0 && selectedIndex < options.length)
            return options[selectedIndex];
        else
            return "";
    }

    public final void paintContent(Graphics g, int i, int j, int k, int l, int i1, boolean flag)
    {
        Font font = g.getFont();
        int j1 = Images.lineHeight;
        int k1 = i + 4;
        int l1 = j + i1;
        int j2 = k - 8 - j1 - 2 - Colors.bevelColors.length;
        int k2 = j1;
        if(!StringUtil.isEmpty(title))
        {
            g.setColor(0);
            g.drawString(title, k1, l1 + Images.baselineOffset, 0);
            FontWidthCache.stringWidth(font, title);
            l1 += j1;
        }
        IoUtil.drawFrame(g, k1, l1, j2, k2, 0xffffff, flag ? Colors.selectionColor : -1, 0x888888, 0xcccccc);
        if(flag)
            IoUtil.drawTiledBar(g, k1 + 2, l1 + 2, j2 - 2, k2 - 2, Colors.selectionColor);
        k1 += 2;
        int i2 = k1;
        if(optionImages != null && selectedIndex >= 0)
        {
            Image image = optionImages[selectedIndex];
            if(image != null)
            {
                g.drawImage(image, i2, l1 + (k2 - image.getHeight()) / 2, 0);
                i2 += image.getWidth() + 2;
            }
        }
        String s = getSelectedText();
        if(!StringUtil.isEmpty(s))
        {
            g.setColor(0);
            StringUtil.drawText(s, 0, s.length(), j2 - 4, g, i2, l1 + Images.baselineOffset);
        }
        // drop-down button to the right of the text box
        int l2 = k1 + (j2 + 2);
        IoUtil.drawBox(g, l2, l1, j1, j1, -1, flag ? Colors.selectionColor : 0, 0xffffff, 0x888888);
        if(flag)
            IoUtil.drawTiledBar(g, l2, l1, j1, j1, Colors.selectionColor);
        g.drawImage(checkedImage, l2 + (j1 - checkedImage.getWidth()) / 2, l1 + (j1 - checkedImage.getHeight()) / 2, 0);
    }

    public final void onSelect()
    {
        Vector vector = new Vector();
        for(int i = 0; i < options.length; i++)
            vector.addElement(new OptionItem(((Widget)this).parent, options[i], "", "", ((byte) (1)), optionImages != null ? optionImages[i] : Images.emptyImage, null));

        ((SmartView)new ChoiceScreen(this, hint, vector, false, false, (byte)selectedIndex)).show();
    }

    public final void onResult(Vector vector)
    {
        if(vector.isEmpty())
        {
            return;
        } else
        {
            selectIndex(IoUtil.indexOf(options, ((OptionItem)vector.elementAt(0)).getTextAt(0)));
            ((Widget)this).parent.onItemFocused(this);
            return;
        }
    }

    public OptionList(SmartView frame, InputStream inputstream)
        throws IOException
    {
        this(frame, null, null, null, -1);
        IoUtil.readEntries(inputstream, this);
    }

    public final void setField(byte tag, byte data[])
        throws IOException
    {
        switch(tag)
        {
        case 1: // '\001'
            setText(StringUtil.decode(data));
            break;

        case 2: // '\002'
            title = StringUtil.decode(data);
            break;

        case 3: // '\003'
            setHint(StringUtil.decode(data));
            break;

        case 4: // '\004'
            selectedIndex = IoUtil.bytesToShort(data);
            break;

        case 5: // '\005'
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            int i = IoUtil.readShort(stream);
            options = new String[i];
            optionImages = new Image[i];
            for(int j = 0; j < i; j++)
            {
                options[j] = StringUtil.decode(IoUtil.readByteArray(stream));
                byte image[] = IoUtil.readShortBlock(stream);
                if(image != null)
                    optionImages[j] = Image.createImage(image, 0, image.length);
            }

            break;
        }
    }

    private String title;
    private String hint;
    private String options[];
    private Image optionImages[];
    public int selectedIndex;
    private int itemWidth;
    public static Image checkedImage;

    static 
    {
        int pixels[] = {
            0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xffffff, 0xff000000, 0xff000000, 
            0xff000000, 0xff000000, 0xff000000, 0xffffff, 0xffffff, 0xffffff, 0xff000000, 0xff000000, 0xff000000, 0xffffff, 
            0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xff000000, 0xffffff, 0xffffff, 0xffffff
        };
        checkedImage = Image.createRGBImage(pixels, 7, 4, true);
    }
}
