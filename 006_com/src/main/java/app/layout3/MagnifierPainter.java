/*
 * Paints the magnifier overlay's background by borrowing, for one paint call, the background style
 * of the canvas passed second to the constructor. paint copies color, image, origin and mode from
 * that canvas's background renderer when it is a GraphicLayer, delegates to the superclass, then
 * resets fixed defaults in a finally block, so the borrowed state never outlasts the call, even if
 * painting throws.
 */
package app.layout3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;

final class MagnifierPainter extends GraphicLayer
{
	private final Canvas overlay;

	MagnifierPainter(final Canvas container, final Canvas overlay)
	{
		super(container);
		this.overlay = overlay;
	}

	public void paint(final Graphics2D gfx, final int x, final int y,
		final int w, final int h)
	{
		copyStyleFrom(overlay);
		try
		{
			super.paint(gfx, x, y, w, h);
		} finally
		{
			resetState();
		}
	}

	protected void paintBackground(final Graphics2D gfx)
	{
	}
	protected void paintForeground(final Graphics2D gfx)
	{
	}

	void paintMagnifier(final Graphics2D gfx)
	{
		paintBackground(gfx);
		final Image img = getImage();
		final int w = img.getWidth(null);
		final int h = img.getHeight(null);
		// Centering uses integer halves: a 100-wide image in a 300-wide canvas lands at x 100,
		// while a wider image gets a negative offset and is cropped equally on both sides.
		final int bw = overlay.getWidth();
		final int bh = overlay.getHeight();
		// center img in bw and bh
		gfx.drawImage(img, (bw - w) / 2, (bh - h) / 2, null);
	}

	private void copyStyleFrom(final Canvas overlay)
	{
		final BackgroundRenderer contents = overlay.getBackgroundRenderer();
		if (contents instanceof GraphicLayer)
		{
			final GraphicLayer painter = (GraphicLayer)contents;
			copyStateFrom(painter);
		}
	}

	private void copyStateFrom(final GraphicLayer painter)
	{
		setColor(painter.getColor());
		setImage(painter.getImage());
		final Point pt = painter.getOrigin();
		setOrigin(pt.getX(), pt.getY());
		setMode(painter.getMode());
	}

	private void resetState()
	{
		setColor(Color.WHITE);
		setImage((Image)null);
		setOrigin(0.0, 0.0);
		setMode((byte)4);
	}
}
