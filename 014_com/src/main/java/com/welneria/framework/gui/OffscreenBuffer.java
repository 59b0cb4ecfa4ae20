package com.welneria.framework.gui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An image which automatically handles display scaling on high DPI screens.
 *
 */
public class OffscreenBuffer extends BufferedImage {
	private static int scale(int coord, boolean scale) {
		// Truncates toward zero, so width 101 at scale 1.5 gives 151.
		return (scale) ? (int) (coord * SwingLafUtils.getScreenScale()) : coord;
	}
	
	private boolean hiDpi;

	/**
	 * Creates an offscreen buffer scaled by the screen scale if we're running
	 * on a high DPI screen.
	 * <p>
	 * Otherwise, does nothing special.
	 * 
	 * @param width The width of the buffer to create
	 * @param height The height of the buffer to create
	 * @param translucent Whether the buffer supports translucency
	 */
	public OffscreenBuffer(int width, int height, boolean translucent) {
		this(width, height, translucent, SwingLafUtils.isHighDpi());
	}

	public OffscreenBuffer(int width, int height, boolean translucent, boolean hiDpi) {
		super(scale(width, hiDpi), scale(height, hiDpi), (translucent ? TYPE_INT_ARGB
				: TYPE_INT_RGB));
		this.hiDpi = hiDpi;
	}

	/**
	 * Callers draw in logical coordinates, and the scale maps them onto the larger backing pixels.
	 */
	public Graphics2D createGraphics() {
		Graphics2D g = super.createGraphics();
		if (hiDpi) {
			double scale = SwingLafUtils.getScreenScale();
			g.scale(scale, scale);
		}
		return g;
	}

	/**
	 * Paints the contents of the buffer into the provided graphics
	 * context.
	 * 
	 * @param g The graphics context to paint into
	 */
	public void paintTo(Graphics2D g) {
		if (hiDpi) {
			// Undoes the screen scale so that buffer pixels map one to one onto device pixels.
			double s = 1 / SwingLafUtils.getScreenScale();
			g.scale(s, s);
		}
		// Copies only the clip region; a graphics without a clip would give null bounds here.
		final Rectangle bounds = g.getClipBounds();
		final int minx = bounds.x;
		final int miny = bounds.y;
		final int maxx = minx + bounds.width;
		final int maxy = miny + bounds.height;
		g.drawImage(this, minx, miny, maxx, maxy, minx, miny, maxx, maxy, null);
		if (hiDpi) {
			// restore the caller's scale
			double scale = SwingLafUtils.getScreenScale();
			g.scale(scale, scale);
		}
	}
}
