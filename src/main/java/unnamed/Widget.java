package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{   
    
    public static Font normalFont = Images.font;
    public static Font boldFont = Images.boldFont;
    public SmartView parent;
    public int flags;
    public int x;
    public int y;
    public int scrollOffset;
    public int bottom;
    public int nextY;
    public boolean visible = true;
    public String key;
    public String text;
    public Object data;
    public boolean layoutPending = false;
    
    public Widget(SmartView form, int flags)
    {
        this.parent = form;
        setFlags(flags);
    }
    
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
    
    public String getLabel()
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
    public abstract void paintContent(Graphics gc, int paintAreaWidth, int y, int x, int paintAreaHeight, int width, boolean focused);
    
    public final synchronized void layoutAt(int parentLeft, int parentTop, int parentWidth, int parentHeight)
    {
        layoutPending = false;
        applyLayout((flags & 0x10) == 0? normalFont: boldFont, parentLeft, parentTop, parentWidth, parentHeight);
        layoutPending = true;
    }
    
    public synchronized void applyLayout(Font font, int left, int top, int width, int height)
    {
        x = left;
        y = top;
        scrollOffset = 0;
        nextY = top + getContentHeight();
        bottom = nextY;
    }

    public boolean isPointInside(int px, int py)
    {
        return IoUtil.contains(px, py, x, y, getContentWidth(), getContentHeight());
    }

    public final boolean hitTest(int px, int py)
    {
        return isPointInside(px, py);
    }
    
    public void onChanged()
    {
    }
    
    public int getWeight()
    {
        return 100;
    }
    
    public int getMinWidth()
    {
        return 100;
    }
    
    public final int handleKeyScroll(int keyCode, int currentY, int totalHeight, int state)
    {
        if((keyCode == 6 && currentY + getVisibleHeight() > totalHeight) || (keyCode == 1 && currentY < 0))
            return state;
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
    
    public void onSelect()
    {
        if(!StringUtil.isEmpty(key))
            parent.activateItem(this);
    }
    
    public final boolean hitTestItem(int x, int y)
    {
        return isPointInside(x, y);
    }    
    
    public final void paint(Graphics gc, int paintAreaWidth, int paintAreaHeight, int y, int x, int width, boolean focused)
    {
        if(!layoutPending)
        return;
        gc.setFont((flags & 0x10) == 0? normalFont: boldFont);
        paintContent(gc, paintAreaWidth, paintAreaHeight, y, x, width, focused);
    }

    public static Widget readItem(SmartView form, InputStream in)
    {
        Widget item = null;
        try 
        {
            switch(in.read())
            {
            case 1:
                item = new TextItem2(form, in);
                break;
            case 2:
                item = new SeparatorItem(form, in);
                break;
            case 3:
                item = new WrappedTextItem(form, in);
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
                item = new DateField2(form, in);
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
    
    public final void writeTo(OutputStream out) throws IOException
    {
        IoUtil.writeShortBlock(out, StringUtil.encode(text));
        IoUtil.writeShortBlock(out, StringUtil.encode(getLabel()));
    }
}
