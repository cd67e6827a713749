package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RepeatImageItem extends Widget
    implements ProgressListener
{

    private String label;
    private int count;
    private int itemWidth;

    public RepeatImageItem(SmartView form, String label, int count)
    {
        super(form, 3);
        this.label = label;
        this.count = count;
    }

    public final void onProgress(int percent)
    {
        count = percent;
        ((BaseScreen)super.parent).requestRepaint();
    }

    private static Image getRepeatImage()
    {
        return Images.get(Images.progressTile);
    }

    public final synchronized void applyLayout(Font font, int left, int top, int width, int height)
    {
        super.applyLayout(font, left, top, width, height);
        itemWidth = height;
    }

    public final int getContentHeight()
    {
        return getRepeatImage().getHeight() + 8 + 8 + (StringUtil.isEmpty(label) ? 0 : Images.labelHeight);
    }

    public final int getContentWidth()
    {
        return itemWidth;
    }

    public final boolean isSelectableItem()
    {
        return false;
    }

    public final void paintContent(Graphics g, int left, int top, int right, int bottom, int baseline, boolean selected)
    {
        Font font = g.getFont();
        int x = left + 4;
        int y = top + baseline;
        int w = right - 8;
        int h = getRepeatImage().getHeight();
        if (!StringUtil.isEmpty(label))
        {
            g.setColor(0);
            g.drawString(label, x, y + Images.labelBaseline, 0);
            FontWidthCache.stringWidth(font, label);
            y += Images.labelHeight;
        }
        g.setColor(8947848);
        g.drawRect(x, y, w, h);
        if (count > 0)
        {
            Image img = getRepeatImage();
            int w0 = img.getWidth();
            int w2 = itemWidth - 8;
            int k = w2 / w0;
            x += (w - w0 * k) / 2;
            y += 4;
            IoUtil.drawTiledImage(g, x, y, w2, img, img.getHeight(), count, 100);
        }
    }
}
