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

	private String text3;
	private Vector lines;

	public boolean checked;

	private int iconSpace;
	private int textHeight;

	private int wrapWidth;
	private int textColor;

	private TextWrapper layouter;

	private CheckBoxItem(SmartView header, String text, int flags, boolean isChecked, int wrapSize, int foreColor) {
		super(header, flags);
		checked = isChecked;
		setText2(text);
		setWrapWidth(wrapSize);
		textColor = foreColor;
	}

	public CheckBoxItem(SmartView header, String text, boolean isChecked) {
		this(header, text, 3, isChecked, -1, -1);
	}

	private void setWrapWidth(int value) {
		if (value < 0) value = 0;
		wrapWidth = value;
	}

	private void setText2(String aText) {
		text3 = StringUtil.orDefault(aText, "");
		lines = null;
		textHeight = iconSpace = 0;
	}

	public final String getLabel() {
		if (checked) return "1";
		return "0";
	}

	public final synchronized void applyLayout(Font font, int minX, int minY, int itemMinY, int maxWidth) {
		y = minY;
		x = minX;
		scrollOffset = minX;
		nextY = bottom = minY;
		int margin = 4;
		if (x + margin + checkedIcon.getWidth() > maxWidth) {
			x = 0;
			y = itemMinY;
		}
		if (lines == null) {
			textHeight = 0;
			layouter = new TextWrapper();
			lines = new Vector();
			int wrapSize = maxWidth - 8 - margin - 2 - checkedIcon.getWidth();
			layouter.wrapText(this.text3, lines, font, x, wrapSize, -1, -1, -1);
			layouter = null;
			textHeight = margin + Math.max(checkedIcon.getHeight(), font.getHeight() * lines.size());
		}
		nextY = y + textHeight;
		if ((flags & 2) != 0) {
			bottom = nextY;
			scrollOffset = 0;
			iconSpace = maxWidth;
		}
		else if (lines.isEmpty()) {
			iconSpace = uncheckedIcon.getWidth() + margin + 2;
			scrollOffset = x + iconSpace;
		}
		else {
			bottom = y + font.getHeight() * (lines.size() - 1);
			TextLine lastLine = (TextLine) lines.elementAt(lines.size() - 1);
			int discardWidth = font.substringWidth(text3, lastLine.start, lastLine.length());
			int prefixWidth = (lines.size() == 1? x + uncheckedIcon.getWidth() + margin + 2: 0) + 8;
			scrollOffset = discardWidth + prefixWidth;
			iconSpace = (lines.size() == 1? prefixWidth: maxWidth);
		}
	}

	public final int getWeight() {
		TextWrapper current = layouter;
		return (current == null? 0: current.getLastIndex());
	}

	public final int getMinWidth() {
		if (StringUtil.isEmpty(text3)) return 1;
		return text3.length();
	}

	public final void onChanged() {
		TextWrapper current = layouter;
		if (current != null) current.cancel();
	}

	public final int getContentHeight() {
		return textHeight;
	}

	public final int getContentWidth() {
		return iconSpace;
	}

	public final boolean isSelectableItem() {
		return true;
	}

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
			int lineWidth = (itemIndex == 0? iconSize: 0) + Images.font.substringWidth(text3, line.start, line.length());
			if (IoUtil.contains(pointX, pointY
				, lineStart, lineY, lineWidth, lineHeight
			)) return true;
			lineY += lineHeight;
		}
		return false;
	}

	public final void paintContent(
		Graphics g, int startX, int rightX, int leftX, int bottomY,
		int topY, boolean selected
	) {
		int itemIndex = 0;
		int lineCount = (lines == null? 0: lines.size());
		int startY = rightX + topY + 1;
		getVisibleHeight();
		int margin = 4;
		int iconMargin = 2;

		Image icon = (checked? checkedIcon: uncheckedIcon);
		int iconX = startX + margin + x;
		g.drawImage(icon, iconX, startY, 0);
		if (selected) {
			g.setColor(Colors.highlightColor);
			g.drawRect(
				iconX - 1, startY - 1
				, icon.getWidth() + 1, icon.getHeight() + 1
			);
		}
		int endY = rightX + bottomY;
		int color = textColor;
		if (selected) color = Colors.highlightColor + 0x0F000000;
		for (; itemIndex < lineCount && startY < endY; itemIndex++) {
			TextLine  line = (TextLine) lines.elementAt(itemIndex);
			int lineMargin = (itemIndex == 0? margin + x + iconMargin + checkedIcon.getWidth() + iconMargin: margin);
			startY += line.paint(
				g, text3, lineMargin + startX, startY, wrapWidth, color
				, this.flags, leftX
			);
		}
	}

	public final void onSelect() {
		checked = !checked;
		parent.onItemFocused(this);
		((BaseScreen) parent).requestRepaint();
	}

	public CheckBoxItem(SmartView header, InputStream in)
		throws IOException
	{
		this(header, null, false);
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
				this.setText2(StringUtil.decode(value));
				break;
			}
			case 3: {
				setFlags(IoUtil.bytesToInt(value));
				break;
			}
			case 4:
				setWrapWidth(IoUtil.bytesToInt(value));
				break;
			case 5:
				textColor = IoUtil.bytesToInt(value);
				break;
			case 6: {
				checked = (value != null && value[0] == 1);
				break;
			}
		}
	}
}
