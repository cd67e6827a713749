/*
 * Shows one option from a list as a drop-down box, with an optional title line above it and an
 * icon per option. Selecting the widget opens a ChoiceScreen of OptionItems, and onResult maps the
 * chosen item's text back to an index. The widget can also be built from a tagged stream, where
 * IoUtil.readEntries calls setField per entry to fill the text, title, hint, selection and the
 * options with their images. selectedIndex is public and starts at -1 when built from a stream.
 */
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

    /**
     * A null options array becomes empty; icons may be null, and when given they are indexed in
     * step with options.
     */
    public OptionList(SmartView frame, String title, String options[], Image icons[], int selection)
    {
        super(frame, 3);
        this.title = title;
        setHint(title);
        if(options == null)
            options = new String[0];
        this.options = options;
        optionImages = icons;
        selectedIndex = selection;
    }

    /**
     * A null hint falls back to the title current at the time of the call.
     */
    private void setHint(String s)
    {
        hint = s == null ? title : s;
    }

    /**
     * Clamps only from above: 7 with three options gives 2, and with no options any index becomes
     * -1. Negative input is kept as is.
     */
    public final void selectIndex(int i)
    {
        selectedIndex = i;
        if(selectedIndex >= options.length)
            selectedIndex = options.length - 1;
        parent.requestRepaint();
    }

    public final String getOption(int i)
    {
        return options[i];
    }

    public final int getOptionCount()
    {
        return options.length;
    }

    /**
     * The value is the index as a decimal string, such as "2" or "-1".
     */
    public final String getValueText()
    {
        return String.valueOf(selectedIndex);
    }

    public final synchronized void applyLayout(Font font, int left, int top, int lineStartY, int maxWidth)
    {
        super.applyLayout(font, left, top, lineStartY, maxWidth);
        itemWidth = maxWidth;
    }

    /**
     * Always reserves two lines plus 4 pixels, for the title and the box, even when no title is
     * set.
     */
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

    public final void paintContent(Graphics g, int left, int top, int viewWidth, int viewHeight, int offsetY, boolean focused)
    {
        Font font = g.getFont();
        int lineHeight = Images.lineHeight;
        int boxX = left + 4;
        int boxY = top + offsetY;
        // Leaves room for the 4-pixel margins, the square button of lineHeight, a 2-pixel gap and
        // the bevel colors.
        int boxWidth = viewWidth - 8 - lineHeight - 2 - Colors.bevelColors.length;
        int boxHeight = lineHeight;
        if(!StringUtil.isEmpty(title))
        {
            g.setColor(0);
            g.drawString(title, boxX, boxY + Images.baselineOffset, 0);
            FontWidthCache.stringWidth(font, title);
            // A title pushes the box down by one line.
            boxY += lineHeight;
        }
        IoUtil.drawFrame(g, boxX, boxY, boxWidth, boxHeight, 0xffffff, focused ? Colors.selectionColor : -1, 0x888888, 0xcccccc);
        if(focused)
            IoUtil.drawTiledBar(g, boxX + 2, boxY + 2, boxWidth - 2, boxHeight - 2, Colors.selectionColor);
        boxX += 2;
        int textX = boxX;
        // The icon, when present, is centred vertically and the text starts 2 pixels after it.
        if(optionImages != null && selectedIndex >= 0)
        {
            Image image = optionImages[selectedIndex];
            if(image != null)
            {
                g.drawImage(image, textX, boxY + (boxHeight - image.getHeight()) / 2, 0);
                textX += image.getWidth() + 2;
            }
        }
        String s = getSelectedText();
        if(!StringUtil.isEmpty(s))
        {
            g.setColor(0);
            StringUtil.drawText(s, 0, s.length(), boxWidth - 4, g, textX, boxY + Images.baselineOffset);
        }
        // drop-down button to the right of the text box
        int buttonX = boxX + (boxWidth + 2);
        // The button is a lineHeight square placed after the box, and the arrow is centred inside
        // it.
        IoUtil.drawBox(g, buttonX, boxY, lineHeight, lineHeight, -1, focused ? Colors.selectionColor : 0, 0xffffff, 0x888888);
        if(focused)
            IoUtil.drawTiledBar(g, buttonX, boxY, lineHeight, lineHeight, Colors.selectionColor);
        g.drawImage(dropDownArrow, buttonX + (lineHeight - dropDownArrow.getWidth()) / 2, boxY + (lineHeight - dropDownArrow.getHeight()) / 2, 0);
    }

    /**
     * Rebuilds the choice items on every open, using emptyImage when there are no icons, and
     * passes the current index as the preselection; the result comes back through onResult.
     */
    public final void onSelect()
    {
        Vector vector = new Vector();
        for(int i = 0; i < options.length; i++)
            vector.addElement(new OptionItem(parent, options[i], "", "", 1, optionImages != null ? optionImages[i] : Images.emptyImage, null));

        new ChoiceScreen(this, hint, vector, false, false, (byte)selectedIndex).show();
    }

    /**
     * An empty result leaves the selection unchanged; otherwise the index is looked up from the
     * item's first text and the parent is told this widget has focus.
     */
    public final void onResult(Vector vector)
    {
        if(vector.isEmpty())
        {
            return;
        } else
        {
            selectIndex(IoUtil.indexOf(options, ((OptionItem)vector.elementAt(0)).getTextAt(0)));
            parent.onItemFocused(this);
            return;
        }
    }

    /**
     * Starts with no title, no options and selection -1, then lets readEntries set the fields from
     * the stream.
     */
    public OptionList(SmartView frame, InputStream inputstream)
        throws IOException
    {
        this(frame, null, null, null, -1);
        IoUtil.readEntries(inputstream, this);
    }

    /**
     * Tags other than 1 to 5 are ignored. Tag 4 holds a short index; tag 5 holds a short count
     * followed, for each option, by its text bytes and an image block, where a null block leaves
     * that icon null.
     */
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
    public static Image dropDownArrow;

    /**
     * Creates the shared 7 by 4 drop-down arrow with alpha from the pixel table.
     */
    static 
    {
        int pixels[] = {
            0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xff000000, 0xffffff, 0xff000000, 0xff000000, 
            0xff000000, 0xff000000, 0xff000000, 0xffffff, 0xffffff, 0xffffff, 0xff000000, 0xff000000, 0xff000000, 0xffffff, 
            0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xff000000, 0xffffff, 0xffffff, 0xffffff
        };
        dropDownArrow = Image.createRGBImage(pixels, 7, 4, true);
    }
}
