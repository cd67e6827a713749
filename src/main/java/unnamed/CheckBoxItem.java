/*
 * Draws a check box followed by a word-wrapped caption and toggles it on selection, reporting "1"
 * or "0" as its value. applyLayout wraps the caption once and caches the lines until the caption
 * changes, then derives the height, end point and width that the surrounding view reads through
 * the getters. isPointInside and paintContent reuse the cached lines and the same icon offsets.
 * The stream constructor fills the fields from tagged entries through setField.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Widget implements FieldSetter {
	private static Image checkedIcon = Images.get(Images.CHECKED_ICON);
	private static Image uncheckedIcon = Images.get(Images.UNCHECKED_ICON);

	private String caption;
	private Vector lines;

	public boolean checked;

	private int contentWidth;
	private int textHeight;

	private int textColor;
	private int backColor;

	private TextWrapper layouter;

	/**
	 * Colors given as negative numbers become 0 for the text color; the background keeps whatever
	 * value is passed, including -1.
	 */
	private CheckBoxItem(SmartView parent, String text, int flags, boolean isChecked, int initTextColor, int initBackColor) {
		super(parent, flags);
		checked = isChecked;
		setCaption(text);
		setTextColor(initTextColor);
		backColor = initBackColor;
	}

	public CheckBoxItem(SmartView parent, String text, boolean isChecked) {
		// Flags 3 include bit 2 (3 & 2 = 2), so items built this way take the full-width branch in
		// applyLayout.
		this(parent, text, 3, isChecked, -1, -1);
	}

	private void setTextColor(int value) {
		if (value < 0) value = 0;
		textColor = value;
	}

	/**
	 * A null caption becomes empty, and clearing lines forces the next applyLayout to wrap the
	 * caption again.
	 */
	private void setCaption(String aText) {
		caption = StringUtil.orDefault(aText, "");
		lines = null;
		textHeight = contentWidth = 0;
	}

	public final String getValueText() {
		if (checked) return "1";
		return "0";
	}

	/**
	 * The text is wrapped only when no lines are cached; later calls only reposition and recompute
	 * the end point and width.
	 */
	public final synchronized void applyLayout(Font font, int minX, int minY, int lineStartY, int maxWidth) {
		y = minY;
		x = minX;
		endX = minX;
		nextY = endY = minY;
		int margin = 4;
		// If the icon plus its 4-pixel margin would overflow the line, the item starts at x 0 on
		// the next line at lineStartY.
		if (x + margin + checkedIcon.getWidth() > maxWidth) {
			x = 0;
			y = lineStartY;
		}
		if (lines == null) {
			textHeight = 0;
			layouter = new TextWrapper();
			lines = new Vector();
			// The wrap width leaves room for the icon and its spacing: with maxWidth 176 and a
			// 12-pixel icon it is 176 - 8 - 4 - 2 - 12 = 150.
			int wrapSize = maxWidth - 8 - margin - 2 - checkedIcon.getWidth();
			layouter.wrapText(this.caption, lines, font, x, wrapSize, -1, -1, -1);
			// The wrapper is referenced only while wrapping, so progress reads 0 and cancelLayout
			// has no effect once the text is laid out.
			layouter = null;
			// Height is the margin plus the taller of the icon and the text: two 14-pixel lines
			// beside a 12-pixel icon give 4 + 28 = 32.
			textHeight = margin + Math.max(checkedIcon.getHeight(), font.getHeight() * lines.size());
		}
		nextY = y + textHeight;
		if ((flags & 2) != 0) {
			endY = nextY;
			endX = 0;
			contentWidth = maxWidth;
		}
		else if (lines.isEmpty()) {
			contentWidth = uncheckedIcon.getWidth() + margin + 2;
			endX = x + contentWidth;
		}
		else {
			// For inline items the end point is the top of the last line, and endX is that line's
			// width plus a prefix; on a single line at x 10 with a 12-pixel icon the prefix is 10
			// + 12 + 4 + 2 + 8 = 36.
			endY = y + font.getHeight() * (lines.size() - 1);
			TextLine lastLine = (TextLine) lines.elementAt(lines.size() - 1);
			int lastLineWidth = font.substringWidth(caption, lastLine.start, lastLine.length());
			int prefixWidth = (lines.size() == 1? x + uncheckedIcon.getWidth() + margin + 2: 0) + 8;
			endX = lastLineWidth + prefixWidth;
			contentWidth = (lines.size() == 1? prefixWidth: maxWidth);
		}
	}

	public final int getLayoutProgress() {
		TextWrapper current = layouter;
		return (current == null? 0: current.getLastIndex());
	}

	public final int getLayoutWork() {
		// Empty captions still count as one unit of work.
		if (StringUtil.isEmpty(caption)) return 1;
		return caption.length();
	}

	public final void cancelLayout() {
		TextWrapper current = layouter;
		if (current != null) current.cancel();
	}

	public final int getContentHeight() {
		return textHeight;
	}

	public final int getContentWidth() {
		return contentWidth;
	}

	public final boolean isSelectableItem() {
		return true;
	}

	/**
	 * Hit testing goes line by line: the first line starts at x and includes the icon width, and
	 * later lines start at 0; without cached lines the base class decides.
	 */
	public final boolean isPointInside(int pointX, int pointY) {
		if (lines == null || lines.isEmpty()) {
			return super.isPointInside(pointX, pointY);
		}
		int lineY = y;
		int lineStart;
		int count = lines.size();
		int iconSize = uncheckedIcon.getWidth();
		int lineHeight = Images.lineHeight;
		for (int itemIndex = 0; itemIndex < count; itemIndex++) {
			TextLine line = (TextLine) lines.elementAt(itemIndex);
			lineStart = (itemIndex == 0? x: 0);
			int lineWidth = (itemIndex == 0? iconSize: 0) + Images.font.substringWidth(caption, line.start, line.length());
			if (IoUtil.contains(pointX, pointY
				, lineStart, lineY, lineWidth, lineHeight
			)) return true;
			lineY += lineHeight;
		}
		return false;
	}

	public final void paintContent(
		Graphics g, int left, int top, int viewWidth, int viewHeight,
		int offsetY, boolean selected
	) {
		int itemIndex = 0;
		int lineCount = (lines == null? 0: lines.size());
		int startY = top + offsetY + 1;
		getVisibleHeight();
		int margin = 4;
		int iconMargin = 2;

		Image icon = (checked? checkedIcon: uncheckedIcon);
		int iconX = left + margin + x;
		g.drawImage(icon, iconX, startY, 0);
		if (selected) {
			g.setColor(Colors.highlightColor);
			g.drawRect(
				iconX - 1, startY - 1
				, icon.getWidth() + 1, icon.getHeight() + 1
			);
		}
		int endY = top + viewHeight;
		int color = backColor;
		if (selected) color = Colors.highlightColor + 0x0F000000;
		for (; itemIndex < lineCount && startY < endY; itemIndex++) {
			TextLine  line = (TextLine) lines.elementAt(itemIndex);
			// The first line is indented past the icon (4 + x + 2 + icon + 2); wrapped lines get
			// only the 4-pixel margin, and drawing stops once startY passes the bottom of the
			// view.
			int lineMargin = (itemIndex == 0? margin + x + iconMargin + checkedIcon.getWidth() + iconMargin: margin);
			startY += line.paint(
				g, caption, lineMargin + left, startY, textColor, color
				, this.flags, viewWidth
			);
		}
	}

	public final void onSelect() {
		checked = !checked;
		parent.onItemFocused(this);
		parent.requestRepaint();
	}

	public CheckBoxItem(SmartView parent, InputStream in)
		throws IOException
	{
		this(parent, null, false);
		IoUtil.readEntries(in, this);
	}

	// Interface methods.
	public final void setField(byte tag, byte[] value) throws IOException {
		switch (tag) {
			case 1: {
				this.setText(StringUtil.decode(value));
				break;
			}
			case 2: {
				this.setCaption(StringUtil.decode(value));
				break;
			}
			case 3: {
				setFlags(IoUtil.bytesToInt(value));
				break;
			}
			case 4:
				setTextColor(IoUtil.bytesToInt(value));
				break;
			case 5:
				backColor = IoUtil.bytesToInt(value);
				break;
			case 6: {
				// A null value means unchecked; otherwise the box is checked only when the first
				// byte is 1.
				checked = (value != null && value[0] == 1);
				break;
			}
		}
	}
}
