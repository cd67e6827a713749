/*
 * List row widget showing an optional check image, an icon (whole image or a region) with a badge
 * at its bottom-right, up to maxLines of text and a right-aligned suffix label. Text comes either
 * from two fixed strings or from a text source wrapped into lines; setting one source clears the
 * other along with any cached layout. applyLayout must run before paintContent, since it sets
 * rowHeight and builds the wrapped lines. Rows can also be built from a tagged stream through
 * setField, and selection either toggles the check or hands the row to the parent.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionItem
extends Widget
implements FieldSetter {

	/**
	 * Only meaningful through isChecked, which also requires isTogglable.
	 */
	public boolean checked;
	
	/**
	 * When true, paintContent reserves space for a check image and onSelect toggles it instead of
	 * activating the row.
	 */
	public boolean checkable;
	
	/** 最大行（位置）数 */
	private byte maxLines;
	
	/** 后缀标签文本 */
	private String label;
	
	/** 图标 */
	private Image icon;
	
	/** 角标 */
	private Image badgeImage;

	/** 文本一 */
	private String firstText;
	
	/** 文本二 */
	private String secondText;
	
	/** 文本源 */
	private String textSource;
	
	/** 所有行数据对象 */
	private Vector lines;
	
	/** 行（位置）高 */
	public int rowHeight;
	
	/** 可用宽 */
	private int availableWidth;
	
	/** 图标是否允许 */
	private boolean useIconRegion;
	
	/** 图标位置x */
	private int iconRegionX;
	
	/** 图标位置y */
	private int iconRegionY;
	
	/** 图标位置宽 */
	private int iconRegionWidth;
	
	/** 图标位置高 */
	private int iconRegionHeight;
	
	/** 未选中时的背景色 */
	private int backColor;
	
	/**
	 * Non-null only while applyLayout is wrapping, so getLayoutProgress and cancelLayout act only
	 * during that call.
	 */
	public TextWrapper textLayout;

	/**
	 * 构造选项
	 * 
	 * @param parent 父真实界面
	 * @param text 后缀标签
	 * @param maxLines 最大行
	 * @param icon 图标
	 * @param badge 角标
	 */
	private OptionItem(SmartView parent, String text, int maxLines, Image icon, Image badge) {
		super(parent, 3);
		
		this.useIconRegion = false;
		
		this.backColor = 16777215;
		
		this.label = text;
		
		// Stored as a byte, so values above 127 wrap; the simple constructor passes -1, which
		// stays until setField tag 2 sets it.
		this.maxLines = (byte)maxLines;
		
		this.icon = icon;
		
		this.badgeImage = badge;
		
		this.setBackColor(this.backColor);
	}
	
	/**
	 * 简化构造
	 * 
	 * @param parent 父真实界面
	 */
	public OptionItem(SmartView parent) {
		this(parent, null, -1, null, null);
	}
	
	/**
	 * 限定条件构造
	 * 
	 * @param parent 父真实界面
	 * @param firstText 第一行
	 * @param secondText 第二行
	 * @param text 后缀标签
	 * @param maxLines 最大行
	 * @param icon 图标
	 * @param badge 角标
	 */
	public OptionItem(SmartView parent, String firstText, String secondText, String text, int maxLines, Image icon, Image badge) {
		this(parent, text, maxLines, icon, badge);
		// setTexts clears any text source, so this row uses the two fixed strings.
		this.setTexts(firstText, secondText);
	}
	
	/**
	 * 设置图标位置
	 * 
	 * @param useIconRegion 是否允许图标
	 * @param iconRegionX 图标位置x
	 * @param iconRegionY 图标位置y
	 * @param iconRegionWidth 图标位置宽
	 * @param iconRegionHeight 图标位置高
	 */
	public final void setIconRegion(boolean useIconRegion, int iconRegionX, int iconRegionY, int iconRegionWidth, int iconRegionHeight) {
		this.useIconRegion = useIconRegion;
		this.iconRegionX = iconRegionX;
		this.iconRegionY = iconRegionY;
		this.iconRegionWidth = iconRegionWidth;
		this.iconRegionHeight = iconRegionHeight;
	}
	
	/**
	 * 设置背景颜色
	 * 
	 * @param backColor 颜色，负数时使用白色
	 */
	public final void setBackColor(int backColor) {
		// Negative colors fall back to the constructor's default value.
		if ((this.backColor = backColor) < 0) {
			this.backColor = 16777215;
		}
	}

	/**
	 * 获取图标
	 */
	public Image getIcon() {
		if (this.icon == null) {
			// Never returns null: a missing icon becomes Images.emptyImage. The null checks in
			// applyLayout therefore always see an image, so its width and the 3 px gap are always
			// subtracted.
			return Images.emptyImage;
		}
		return this.icon;
	}
	
	/**
	 * 获取角标图标
	 */
	public Image getBadge() {
		if (this.badgeImage == null) {
			return Images.emptyImage;
		}
		return this.badgeImage;
	}
	
	/**
	 * 获取后缀标签
	 */
	public String getSuffixLabel() {
		return StringUtil.nullToEmpty(this.label);
	}
	
	/**
	 * 获取某一行文本
	 * 
	 * @param index 行（位置）索引号
	 * @return 文本或空字符串
	 */
	public String getTextAt(int index) {
		if (index == 0 && this.getMaxLines() >= 1) {
			return StringUtil.nullToEmpty(this.firstText);
		}
		if (index == 1 && this.getMaxLines() >= 2) {
			return StringUtil.nullToEmpty(this.secondText);
		}
		return "";
	}

	/**
	 * 获取文本源
	 */
	public String getTextSource() {
		return this.textSource;
	}
	
	/**
	 * 获取最大行
	 */
	public byte getMaxLines() {
		return this.maxLines;
	}

	/**
	 * 是否可标记
	 */
	public boolean isTogglable() {
		// Always true here, so isChecked reduces to checked and setChecked stores the value as
		// given; a subclass may override it.
		return true;
	}

	/**
	 * 设置文本源
	 * 
	 * @param textSource 文本源
	 */
	public final void setTextSource(String textSource) {
		// Clearing the texts and cached lines makes the next applyLayout wrap this source again.
		this.textSource = textSource;
		this.secondText = null;
		this.firstText = null;
		this.lines = null;
		this.rowHeight = 0;
		this.availableWidth = 0;
	}
	
	/**
	 * 设置文本
	 * 
	 * @param firstText 第一行
	 * @param secondText 第二行
	 */
	public final void setTexts(String firstText, String secondText) {
		this.textSource = null;
		// Nulls are stored as empty strings, so getTextAt never needs a null check.
		this.firstText = StringUtil.nullToEmpty(firstText);
		this.secondText = StringUtil.nullToEmpty(secondText);
		this.lines = null;
		this.rowHeight = 0;
		this.availableWidth = 0;
	}
	
	/**
	 * 是否标记
	 */
	public final boolean isChecked() {
		return this.isTogglable() && this.checked;
	}
	
	/**
	 * 设置标记
	 * 
	 * @param checked 是否标记
	 */
	public final void setChecked(boolean checked) {
		this.checked = this.isTogglable() ? checked : false;
	}
	

	/**
	 * 设置布局
	 * 
	 * @param font 字体
	 * @param x x坐标位
	 * @param y y坐标位
	 * @param lineStartY 宽度
	 * @param maxWidth 右边界
	 */
	public final synchronized void applyLayout(Font font, int x, int y, int lineStartY, int maxWidth) {
		int maxLines = this.getMaxLines();
		super.x = x;
		super.y = y;
		// Row height is one font height per allowed line plus 4 px, e.g. a 16 px font and 2 lines
		// give 36.
		this.rowHeight = font.getHeight() * maxLines + 4;
		super.endY = super.nextY = super.y + this.rowHeight;
		super.endX = 0;
		this.availableWidth = maxWidth - super.x;
		// Wrapping happens once per text source; later width changes reuse the cached lines until
		// a setter clears them.
		if (!StringUtil.isEmpty(this.getTextSource()) && this.lines == null) {
			this.textLayout = new TextWrapper();
			this.lines = new Vector();
			// Wrap width is maxWidth minus the icon width (or region width), a 3 px gap, 4 px
			// padding and the suffix label, e.g. 240 - 16 - 3 - 4 - 30 = 187.
			this.textLayout.wrapText(this.getTextSource(), this.lines, font, super.x, maxWidth - (this.useIconRegion ? this.iconRegionWidth : (this.getIcon() == null ? 0 : this.getIcon().getWidth())) - ((this.useIconRegion || this.getIcon() != null) ? 3 : 0) - 4 - FontWidthCache.stringWidth(font, this.getSuffixLabel()), maxLines, -1, -1);
			this.textLayout = null;
		}
	}

	/**
	 * 获取最后索引号
	 */
	public final int getLayoutProgress() {
		TextWrapper layout;
		if ((layout = this.textLayout) == null) {
			return 0;
		}
		// Progress is the wrapper's last index, measured against getLayoutWork, the source length.
		return layout.getLastIndex();
	}

	/**
	 * 取文本源长度（至少为 1）
	 */
	public final int getLayoutWork() {
		// An empty source reports 1, so the total work is never zero.
		if (StringUtil.isEmpty(this.getTextSource())) {
			return 1;
		}
		return this.getTextSource().length();
	}

	/**
	 * 取消操作
	 */
	public final void cancelLayout() {
		TextWrapper layout;
		if ((layout = this.textLayout) != null) {
			layout.cancel();
		}
	}

	/**
	 * 取真实高
	 */
	public final int getContentHeight() {
		return this.rowHeight;
	}

	/**
	 * 取真实宽
	 */
	public final int getContentWidth() {
		return this.availableWidth;
	}

	/**
	 * 是否可选
	 */
	public final boolean isSelectableItem() {
		return true;
	}

	/**
	 * 选择之时
	 */
	public void onSelect() {
		if (this.checkable) {// 可勾选：切换勾选状态
			this.setChecked(!this.isChecked());
			super.parent.requestRepaint();
		} else {// 交给父界面激活该项
			super.parent.activateItem(this);
		}
	}

	/**
	 * 绘制实现
	 * 
	 * @param g 画笔
	 * @param x x坐标位
	 * @param top 顶坐标位
	 * @param width 宽度
	 * @param clipHeight 可见高度
	 * @param offsetY 滚动偏移量
	 * @param selected 是否选中
	 */
	public final void paintContent(Graphics g, int x, int top, int width, int clipHeight, int offsetY, boolean selected) {
		int rowHeight = this.rowHeight;
		// Row top follows the scroll offset; top itself marks the visible area used for the line
		// limit.
		int rowTop = top + offsetY;
		int backColor;
		if (selected) {
			backColor = Colors.selectionColor;
		} else {
			backColor = this.backColor;
		}
		if (selected) {
			// Fill and bevel stop 1 px short of the row height, leaving a gap before the next row;
			// the reduced height is then used for centering.
			IoUtil.drawTiledBar(g, x, rowTop, width, rowHeight - 1, backColor);
			IoUtil.drawBevelBox(g, x, rowTop, width, rowHeight - 1, -1, -1, Colors.bevelColors);
		} else {
			g.setColor(backColor);
			g.fillRect(x, rowTop, width, rowHeight - 1);
		}
		--rowHeight;
		int left = x + 2;
		if (this.checkable) {
			Image checkImage = Images.get(this.isChecked() ? Images.CHECKED_ICON : Images.UNCHECKED_ICON);
			if (this.isTogglable()) {
				g.drawImage(checkImage, left, rowTop + (rowHeight - checkImage.getHeight()) / 2, 0);
			}
			// The check image's width plus 3 px is reserved whenever the row is checkable, even if
			// nothing is drawn there.
			left += checkImage.getWidth() + 3;
		}
		Image image = this.getIcon();
		// A region supplies the icon's size when enabled; otherwise the image's own size is used,
		// including emptyImage's.
		int iconWidth = this.useIconRegion ? this.iconRegionWidth : image.getWidth();
		int iconHeight = this.useIconRegion ? this.iconRegionHeight : image.getHeight();
		int iconTop = rowTop + (rowHeight - iconHeight) / 2;
		int iconLeft = left;
		// emptyImage is never drawn but still occupies its width in the text offset.
		if (image != Images.emptyImage && image != Images.emptyImage && image != Images.emptyImage) {
			if (this.useIconRegion) {
				g.drawRegion(image, this.iconRegionX, this.iconRegionY, this.iconRegionWidth, this.iconRegionHeight, 0, iconLeft, iconTop, 0);
			} else {
				g.drawImage(image, iconLeft, iconTop, 0);
			}
		}
		Image badge;
		if ((badge = this.getBadge()) != null && badge != Images.emptyImage && badge != Images.emptyImage && badge != Images.emptyImage) {
			// The badge is aligned to the bottom-right corner of the icon box.
			g.drawImage(badge, iconLeft + iconWidth - badge.getWidth(), iconTop + iconHeight - badge.getHeight(), 0);
		}
		int textLeft = left + (iconWidth + 3);
		int y = rowTop + 2;
		// Lines starting below top + clipHeight are not drawn.
		int limit = top + clipHeight;
		int labelWidth = FontWidthCache.stringWidth(g.getFont(), this.getSuffixLabel());
		int count;
		if (!StringUtil.isEmpty(this.getTextSource()) && this.lines != null) {
			// Wrapped lines are capped at maxLines; each paint call returns the height used to
			// advance y, and the width excludes the suffix label.
			count = Math.min(this.lines.size(), this.getMaxLines());
			for (int i = 0; i < count && y < limit; i++) {
				y += ((TextLine)this.lines.elementAt(i)).paint(g, this.getTextSource(), textLeft, y, 0, -1, super.flags, width - textLeft - labelWidth);
			}
		} else {
			int lineHeight = g.getFont().getHeight();
			count = this.getMaxLines();
			for (int i = 0; i < count && y < limit; y += lineHeight, i++) {
				String text = this.getTextAt(i);
				int lineWidth = FontWidthCache.stringWidth(g.getFont(), text);
				int savedClipX = g.getClipX();
				int savedClipY = g.getClipY();
				int savedClipWidth = g.getClipWidth();
				int savedClipHeight = g.getClipHeight();
				// The clip is narrowed so the text stops before the suffix label and the ellipsis
				// area, then restored after drawing.
				g.setClip(savedClipX, savedClipY, g.getTranslateX() + width - labelWidth - StringUtil.ellipsisWidth, savedClipHeight);
				g.setColor(0);
				g.drawString(text, textLeft, y + Images.baselineOffset, 0);
				g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
				// On unselected rows, an overlong line gets its tail painted over in the
				// background color and "..." drawn in its place; selected rows are only clipped.
				if (!selected && lineWidth > width - textLeft - labelWidth) {
					int ellipsisX = width - labelWidth - StringUtil.ellipsisWidth;
					g.setColor(backColor);
					g.fillRect(ellipsisX, y, StringUtil.ellipsisWidth + labelWidth, lineHeight);
					g.setColor(0);
					g.drawString("...", ellipsisX, y + Images.baselineOffset, 0);
				}
			}
		}
		String suffixLabel;
		if (!StringUtil.isEmpty(suffixLabel = this.getSuffixLabel())) {
			g.setColor(0);
			// The suffix is right-aligned with a 2 px margin and centered vertically in the row.
			g.drawString(suffixLabel, x + width - labelWidth - 2, rowTop + (rowHeight - g.getFont().getHeight()) / 2 + Images.baselineOffset, 0);
		}
	}

	/**
	 * 构造选项
	 * 
	 * @param parent 父真实界面
	 * @param in 输入流
	 * @throws IOException
	 */
	public OptionItem(SmartView parent, InputStream in) throws IOException {
		this(parent);
		// readEntries feeds each tagged entry from the stream into setField.
		IoUtil.readEntries(in, this);
	}
	
	/**
	 * 解析配置
	 * 
	 * @param tag 标签
	 * @param bytes 字节数据
	 * @throws IOException
	 */
	public final void setField(byte tag, byte[] bytes) throws IOException {
		// Tag 1 goes to setText, 3 sets the wrapped source, 2 takes maxLines from the first byte,
		// 4 and 5 set the texts directly without clearing the source or cached lines, 6 sets the
		// suffix, and 7 and 8 decode the icon and badge images; unknown tags are ignored.
		switch (tag) {
		case 1: {
			this.setText(StringUtil.decode(bytes));
			break;
		}
		case 3: {
			this.setTextSource(StringUtil.decode(bytes));
			break;
		}
		case 2: {
			if (bytes != null) {
				this.maxLines = bytes[0];
			}
			break;
		}
		case 4: {
			this.firstText = StringUtil.decode(bytes);
			break;
		}
		case 5: {
			this.secondText = StringUtil.decode(bytes);
			break;
		}
		case 6: {
			this.label = StringUtil.decode(bytes);
			break;
		}
		case 7: {
			if (bytes != null) {
				// Image.createImage throws IllegalArgumentException when the bytes cannot be
				// decoded, and that aborts stream construction.
				this.icon = Image.createImage(bytes, 0, bytes.length);
			}
			break;
		}
		case 8: {
			if (bytes != null) {
				this.badgeImage = Image.createImage(bytes, 0, bytes.length);
			}
			break;
		}
		}
	}
}
