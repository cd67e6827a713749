/*
 * A layout widget that draws an image, a rectangle region of it, or a dotted placeholder frame
 * with a caption when no image is set. applyLayout places it in the flowing line and moves it to
 * the next line when it does not fit; it records the x, y and end positions that paintContent
 * draws from. It can be selected only when it has a key. It can also be filled from a tagged
 * stream through setField, where tag 10 holds encoded image bytes and the other tags set the text,
 * caption, flags, key and region values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget
  implements FieldSetter
{
  public Image image;
  private int contentWidth;
  /**
   * When true, size and drawing use the region rectangle instead of the whole image, even while
   * image is null.
   */
  private boolean useRegion;
  private int regionX;
  private int regionY;
  private int regionWidth;
  private int regionHeight;
  private String altText;
  /**
   * Set only by the resizing constructor; keeps the unscaled image while image holds the resized
   * one.
   */
  public Image sourceImage;

  public ImageItem(SmartView parent, String text, Image image, int flags, String key, boolean useRegion, int regionX, int regionY, int regionWidth, int regionHeight)
  {
    super(parent, flags);
    this.image = image;
    this.altText = text;
    this.useRegion = useRegion;
    this.regionX = regionX;
    this.regionY = regionY;
    this.regionWidth = regionWidth;
    this.regionHeight = regionHeight;
    this.key = key;
  }

  public ImageItem(SmartView parent, Image image) {
    this(parent, null, image, 3, null, false, 0, 0, 0, 0);
  }

  public ImageItem(SmartView parent, Image image, int flags) {
    this(parent, null, image, flags, null, false, 0, 0, 0, 0);
  }

  public ImageItem(SmartView parent, Image originalImage, int flags, String key, int maxSize)
  {
    super(parent, flags);
    this.sourceImage = originalImage;
    this.image = IoUtil.resizeImage(originalImage, maxSize);
    this.key = key;
  }

  /**
   * A region's size takes precedence over the image's; with no region and no image the size is 0,
   * and getImageHeight works the same way.
   */
  private int getImageWidth() {
    return this.useRegion ? 
      this.regionWidth : 
      this.image == null ? 
      0 : 
      this.image.getWidth();
  }

  private int getImageHeight() {
    return this.useRegion ? 
      this.regionHeight : 
      this.image == null ? 
      0 : 
      this.image.getHeight();
  }

  public final synchronized void applyLayout(Font font, int currentX, int currentY, int lineStartY, int maxWidth)
  {
    this.x = currentX;
    this.y = currentY;

    int imgW = getImageWidth();

    // wrap to the next line when the image does not fit
    if (this.x + 2 + imgW > maxWidth) {
      this.x = 0;
      this.y = lineStartY;
    }

    // With an image, endX is the image width plus 4 past x; without one it stays at x.
    this.endX = (this.image == null ? 
      this.x : 
      this.x + imgW + 4);

    this.endY = this.y;
    // endY stays on the item's top row, while nextY is its bottom, including the 4-pixel margin
    // from getContentHeight.
    this.nextY = (this.y + getContentHeight());
    this.contentWidth = imgW;

    // Flag bit 0x2 makes the item fill its line: the end position goes to column 0 below it, and
    // the content width becomes maxWidth minus 4.
    if ((super.flags & 0x2) != 0) {
      this.endX = 0;
      this.endY = this.nextY;
      this.contentWidth = (maxWidth - 4);
    }
  }

  public final int getContentHeight() {
    // The 4 pixels here, and in getContentWidth, add a margin around the image size.
    return getImageHeight() + 4;
  }

  public final int getContentWidth() {
    return this.contentWidth + 4;
  }

  public final boolean isSelectableItem() {
    return !StringUtil.isEmpty(this.key);
  }

  public final void paintContent(Graphics g, int contentLeft, int visibleTop, int viewWidth, int viewHeight, int offsetY, boolean isSelected) {
    int imgW = getImageWidth(); int imgH = getImageHeight();
    int adjY = visibleTop + offsetY;
    // Flag bit 0x4 centres the image between contentLeft and viewWidth. Example: contentLeft 10,
    // viewWidth 110 and imgW 40 give 10 + (110 - 10 - 40) / 2 = 40.
    int adjX = (super.flags & 0x4) == 0 ? 
      contentLeft + this.x : 
      contentLeft + (viewWidth - contentLeft - imgW) / 2;

    if (this.image == null) {
      // placeholder frame with the centred caption
      g.setColor(0);
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawRect(adjX, adjY, imgW, imgH);
      g.setStrokeStyle(Graphics.SOLID);
      g.setColor(13421772);
      if (!StringUtil.isEmpty(this.altText)) {
        // The clip is saved and then restored, so the caption is cut to the frame without limiting
        // anything drawn later.
        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();
        g.setClip(adjX, adjY, g.getTranslateX() + adjX + imgW, imgH);
        // The caption is centred across the frame width and, after the baseline offset, across its
        // height.
        g.drawString(this.altText, adjX + (imgW - FontWidthCache.stringWidth(g.getFont(), this.altText)) / 2, adjY + Images.baselineOffset + (imgH - g
          .getFont().getHeight()) / 2, 0);
        g.setClip(saveX, saveY, saveW, saveH);
      }
    } else if (this.useRegion) {
      g.drawRegion(this.image, this.regionX, this.regionY, this.regionWidth, this.regionHeight, 0, adjX, adjY, 0);
    } else {
      g.drawImage(this.image, adjX, adjY, 0);
    }

    if (isSelected) {
      // Selection draws a bevel box and a light rectangle over the same bounds as the image.
      IoUtil.drawBevelBox(g, adjX, adjY, imgW, imgH, -1, -1, Colors.bevelColors);
      g.setColor(13421823);
      g.drawRect(adjX, adjY, imgW, imgH);
    }
  }

  /**
   * Starts with no image and the default flags, and then readEntries hands each tagged field to
   * setField.
   */
  public ImageItem(SmartView parent, InputStream in) throws IOException {
    this(parent, (Image)null);
    IoUtil.readEntries(in, this);
  }

  public final void setField(byte fieldTag, byte[] data) throws IOException {
    // Tag 10 with null data keeps the current image, and tags not listed are ignored.
    if (fieldTag != 10)
      switch (fieldTag) {
      case 1:
        setText(StringUtil.decode(data));
        break;
      case 2:
        this.altText = StringUtil.decode(data);
        break;
      case 3:
        setFlags(IoUtil.bytesToInt(data));
        break;
      case 4:
        setKey(StringUtil.decode(data));
        break;
      case 5:
        // The region is on only when the first byte is 1; null data turns it off.
        this.useRegion = ((data != null) && (data[0] == 1));
        break;
      case 6:
        this.regionX = IoUtil.bytesToShort(data);
        break;
      case 7:
        this.regionY = IoUtil.bytesToShort(data);
        break;
      case 8:
        this.regionWidth = IoUtil.bytesToShort(data);
        break;
      case 9:
        this.regionHeight = IoUtil.bytesToShort(data);
      }
    else if (data != null)
      this.image = ImageLoader.decode(data, 0, data.length);
  }
}
