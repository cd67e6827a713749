/*
 * The abstract base for form items: it holds the position, visibility, key, text and attached data
 * that a SmartView uses to lay out, paint and activate them. layoutAt brackets the subclass layout
 * with the laidOut flag, and paint does nothing until that flag is set, then selects the bold or
 * normal font from flag 0x10 before delegating to paintContent. readItem builds a subclass from a
 * stream by its leading type byte. writeTo writes the item's text and value text back as two short
 * blocks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{   
    
    /**
     * Both fonts are copied from Images once, at class initialisation, and are shared by every
     * widget.
     */
    public static Font normalFont = Images.font;
    public static Font boldFont = Images.boldFont;
    public SmartView parent;
    /**
     * Bit 4 always brings bits 1 and 2 with it (see setFlags); bit 0x10 selects the bold font in
     * layoutAt and paint.
     */
    public int flags;
    public int x;
    public int y;
    public int endX;
    public int endY;
    public int nextY;
    public boolean visible = true;
    public String key;
    public String text;
    public Object data;
    /**
     * Stays false while applyLayout runs, so paint skips the widget rather than drawing with
     * half-computed coordinates.
     */
    public boolean laidOut = false;
    
    public Widget(SmartView form, int flags)
    {
        this.parent = form;
        setFlags(flags);
    }
    
    /**
     * For example, flags 4 becomes 7, and 0x14 becomes 0x17.
     */
    public final void setFlags(int flags)
    {
        // flag 4 implies flags 1 and 2
        if((flags & 4) != 0)
            flags |= 3;
        
        this.flags = flags;
    }
    
    public final void setVisible(boolean visible)
    {
        setVisibleAndRefresh(visible, true);
    }
    
    /**
     * Passing false only changes the field and lets the caller batch several changes before the
     * parent starts preparing again.
     */
    public final void setVisibleAndRefresh(boolean visible, boolean refresh)
    {
        this.visible = visible;

        if(refresh)
            this.parent.startPreparing();
    }

    public final Widget setKey(String key)
    {
        this.key = key;
        return this;
    }
    
    public String getValueText()
    {
        return "";
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public final Widget setData(Object data)
    {
        this.data = data;
        return this;
    }

    public abstract int getContentWidth();
    public abstract int getContentHeight();
    public abstract boolean isSelectableItem();
    public abstract void paintContent(Graphics gc, int left, int top, int viewWidth, int viewHeight, int offsetY, boolean focused);
    
    public final synchronized void layoutAt(int left, int top, int lineStartY, int maxWidth)
    {
        laidOut = false;
        applyLayout((flags & 0x10) == 0? normalFont: boldFont, left, top, lineStartY, maxWidth);
        laidOut = true;
    }
    
    public synchronized void applyLayout(Font font, int left, int top, int lineStartY, int maxWidth)
    {
        x = left;
        y = top;
        endX = 0;
        // The base layout occupies exactly the content height: nextY and endY are both top +
        // getContentHeight(), and endX is reset to 0.
        nextY = top + getContentHeight();
        endY = nextY;
    }

    public boolean isPointInside(int px, int py)
    {
        return IoUtil.contains(px, py, x, y, getContentWidth(), getContentHeight());
    }

    public final boolean hitTest(int px, int py)
    {
        return isPointInside(px, py);
    }
    
    public void cancelLayout()
    {
    }
    
    public int getLayoutProgress()
    {
        return 100;
    }
    
    public int getLayoutWork()
    {
        return 100;
    }
    
    /**
     * Returns step while the item still reaches past the bottom when moving down, or starts above
     * the top when moving up; otherwise it returns -1. For example, currentY 150, height 80 and
     * viewport 200 give 230 > 200, so moving down returns step.
     */
    public final int handleKeyScroll(int direction, int currentY, int viewportHeight, int step)
    {
        if((direction == Canvas.DOWN && currentY + getVisibleHeight() > viewportHeight) || (direction == Canvas.UP && currentY < 0))
            return step;
        else
            return -1;
    }
    
    public final boolean isSelectable()
    {
        return visible && isSelectableItem();
    }
    
    public final int getVisibleHeight()
    {
        return visible? getContentHeight(): 0;
    }
    
    /**
     * Only widgets that have a key are handed to the parent for activation.
     */
    public void onSelect()
    {
        if(!StringUtil.isEmpty(key))
            parent.activateItem(this);
    }
    
    public final boolean hitTestItem(int x, int y)
    {
        return isPointInside(x, y);
    }    
    
    public final void paint(Graphics gc, int left, int top, int viewWidth, int viewHeight, int offsetY, boolean focused)
    {
        if(!laidOut)
        return;
        gc.setFont((flags & 0x10) == 0? normalFont: boldFont);
        paintContent(gc, left, top, viewWidth, viewHeight, offsetY, focused);
    }

    /**
     * The first byte chooses the subclass, which reads the rest of its data itself. Unknown type
     * bytes, including -1 at end of stream, pass the entries to IoUtil.readEntries with a null
     * target and return null. Any exception during construction also yields null.
     */
    public static Widget readItem(SmartView form, InputStream in)
    {
        Widget item = null;
        try 
        {
            switch(in.read())
            {
            case 1:
                item = new PlainTextItem(form, in);
                break;
            case 2:
                item = new SeparatorItem(form, in);
                break;
            case 3:
                item = new ButtonItem(form, in);
                break;
            case 4:
                item = new CheckBoxItem(form, in);
                break;
            case 5:
                item = new ImageItem(form, in);
                break;
            case 6:
                item = new TextItem(form, in);
                break;
            case 7:
                item = new OptionItem(form, in);
                break;
            case 8:
                item = new OptionList(form, in);
                break;
            case 9:
                item = new DateFieldItem(form, in);
                break;
            default:
                IoUtil.readEntries(in, null);
                break;
            }
        } 
        catch(Exception e)
        {
        }
        return item;
    }
    
    /**
     * The text is written first and the value text second, each encoded and written as a short
     * block.
     */
    public final void writeTo(OutputStream out) throws IOException
    {
        IoUtil.writeShortBlock(out, StringUtil.encode(text));
        IoUtil.writeShortBlock(out, StringUtil.encode(getValueText()));
    }
}
