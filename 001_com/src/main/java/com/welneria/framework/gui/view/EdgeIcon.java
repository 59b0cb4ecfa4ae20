package com.welneria.framework.gui.view;

import com.welneria.framework.gui.laf.LafUtil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An {@link Icon} that draws the given icon twice, on the left and on the right side.
 */
public class EdgeIcon implements Icon {
	private Icon icon;
	private int width;

	/**
	 * Create a new icon.
	 * @param icon the icon to draw at the edges
	 * @param width the total width of the icon to draw
	 */
	public EdgeIcon(Icon icon, int width) {
		this.icon = icon;
		this.width = width;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// With a modern look and feel nothing is painted, but the reported width and height still
		// reserve the space.
		if (!LafUtil.isModernLaf()) {
			icon.paintIcon(c, g, x, y);
			// The second copy is right-aligned: for width 40 and an icon 16 wide it is drawn at x
			// + 24.
			icon.paintIcon(c, g, x + getIconWidth() - icon.getIconWidth(), y);
		}
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return icon.getIconHeight();
	}
}
