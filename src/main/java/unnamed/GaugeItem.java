/*
 * A non-selectable progress bar widget with an optional label, filled with a repeated tile image
 * in proportion to the last percent reported through onProgress. Its width is the maxWidth from
 * the last layout, and its height is the tile height plus 16 pixels of padding plus the label
 * height when a label is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GaugeItem extends Widget
    implements ProgressListener
{

    private String label;
    private int progress;
    private int itemWidth;

    public GaugeItem(SmartView form, String label, int count)
    {
        super(form, 3);
        this.label = label;
        // The constructor's count argument is stored as the initial percentage.
        this.progress = count;
    }

    public final void onProgress(int percent)
    {
        progress = percent;
        // Each progress report asks the parent view to repaint, so the bar updates without a
        // layout pass.
        super.parent.requestRepaint();
    }

    private static Image getRepeatImage()
    {
        return Images.get(Images.progressTile);
    }

    public final synchronized void applyLayout(Font font, int left, int top, int lineStartY, int maxWidth)
    {
        super.applyLayout(font, left, top, lineStartY, maxWidth);
        itemWidth = maxWidth;
    }

    public final int getContentHeight()
    {
        // With a tile 10 pixels high and a label, the height is 10 + 16 + Images.labelHeight;
        // without a label it is 26.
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

    public final void paintContent(Graphics g, int left, int top, int viewWidth, int viewHeight, int offsetY, boolean selected)
    {
        Font font = g.getFont();
        int x = left + 4;
        int y = top + offsetY;
        int w = viewWidth - 8;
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
        if (progress > 0)
        {
            Image img = getRepeatImage();
            int tileWidth = img.getWidth();
            int barWidth = itemWidth - 8;
            int tileCount = barWidth / tileWidth;
            // The fill is centred on whole tiles: with viewWidth and itemWidth both 108, w and
            // barWidth are 100, eight 12-pixel tiles cover 96 pixels, and x moves right by 2.
            x += (w - tileWidth * tileCount) / 2;
            y += 4;
            // progress is passed as a fraction of 100, so values from 0 to 100 map to an empty
            // through a full bar.
            IoUtil.drawTiledImage(g, x, y, barWidth, img, img.getHeight(), progress, 100);
        }
    }
}
