/*
 * Singleton screen that draws the logo, the app description, a divider and any label/value lines
 * added, centred; any key or tap goes back.
 */
package unnamed;

import Main.MORANGE;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoScreen extends BaseScreen implements CommandListener {
	public static InfoScreen instance;
	private Hashtable lines;

	private int imageOffset = 64, lineSpacing = 5;

	private InfoScreen() {
		instance = this;
		this.lines = new Hashtable();
	}

	public synchronized static InfoScreen getInstance() {
		if (instance == null)
			new InfoScreen();
		return instance;
	}

	/**
	 * A label that is already present has its value replaced.
	 */
	public synchronized void addLine(String label, String value) {
		lines.put(label, value);
		super.requestRepaint();
	}

	public boolean handleKey(int code) {
		super.goBack();
		return true;
	}

	public void pointerReleased(int x, int y) {
		super.goBack();
	}

	public void paintContent(Graphics g) {
		int w = g.getClipWidth(), h = g.getClipHeight();
		Image img = Images.get(Images.logo);
		int x = (w - img.getWidth()) / 2;
		// The logo's top sits imageOffset plus barHeight above the vertical centre, and the
		// caption goes lineSpacing below the image area.
		int y = h / 2 - imageOffset - barHeight;
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xCCCCCC);
		g.setFont(super.font);
		String caption = Images.appDescription;
		x = (w - FontWidthCache.stringWidth(super.font, caption)) / 2;
		y = y + imageOffset + lineSpacing;
		g.drawString(caption, x, y, Graphics.TOP | Graphics.LEFT);
		y += barHeight;
		g.setColor(0xCCCCCC);
		g.drawLine(15, y, w - 15, y);
		y += barHeight;
		// Hashtable enumeration does not follow insertion order, so lines may appear in any order.
		// Empty values are skipped.
		for (Enumeration keys = lines.keys(); keys.hasMoreElements();) {
			String line = (String) lines.get(keys.nextElement());
			if (StringUtil.isEmpty(line))
				continue;
			x = (w - super.font.stringWidth(line)) / 2;
			g.setColor(0);
			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			y += barHeight;
		}
	}

	public void commandAction(Command cmd, Displayable display) {
		if (cmd instanceof MenuCommand) {
			MenuCommand mc = (MenuCommand) cmd;
			// Only MenuCommand kind 7 is handled, and it shuts the app down.
			switch (mc.kind) {
			case 7:
				MORANGE.instance.destroyApp(true);
				break;
			}
		}
	}
}
