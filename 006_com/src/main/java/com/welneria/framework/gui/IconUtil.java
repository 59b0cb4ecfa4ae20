package com.welneria.framework.gui;

import com.jidesoft.icons.IconsFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Derived versions of icons: gray for a disabled look, brighter for a rollover, and icons turned
 * into images.
 */
public class IconUtil {

	private IconUtil() {
	}

	/**
	 * A gray version of the icon as the given component would paint it.
	 */
	public static Icon getDisabledIcon(Icon icon, Component component) {
		return IconsFactory.createGrayImage(component, icon);
	}

	/**
	 * A brighter version of the icon, shown while the mouse is over the component.
	 */
	public static Icon createRolloverIcon(Icon icon, Component component) {
		return IconsFactory.createBrighterImage(component, icon);
	}

	/**
	 * The icon as an image of its own size; an ImageIcon gives its image directly.
	 */
	public static Image toImage(Icon icon) {
		if (icon instanceof ImageIcon imageIcon) {
			return imageIcon.getImage();
		}
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			icon.paintIcon(null, g, 0, 0);
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * Multiplies the color channels of every pixel by the factor and keeps the transparency; a
	 * factor below 1 darkens the image, one above 1 brightens it.
	 */
	public static BufferedImage adjustImage(BufferedImage image, float factor, RenderingHints hints) {
		return (BufferedImage) IconUtils.adjustBrightness(image, factor, null);
	}

	/**
	 * The gray version of an icon, made when it is first painted, so icons that are never shown
	 * disabled cost nothing.
	 */
	public static class DisabledIcon implements Icon {
		private final Icon icon;
		private final Component component;
		private Icon disabled;

		public DisabledIcon(Icon icon, Component component) {
			this.icon = icon;
			this.component = component;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (disabled == null) {
				disabled = getDisabledIcon(icon, component);
			}
			disabled.paintIcon(c, g, x, y);
		}

		@Override
		public int getIconWidth() {
			return icon.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return icon.getIconHeight();
		}
	}
}
