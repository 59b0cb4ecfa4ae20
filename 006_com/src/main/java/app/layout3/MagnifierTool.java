/*
 * A navigation tool that shows a circular magnifying lens following the mouse over the canvas.
 * Press, drag and hover all go through showAt, which lazily creates the lens and its overlay
 * canvas on first use and repaints the area the lens left and entered. Leaving the component or
 * deactivating the tool removes the lens. While the tool is active, wheel events reach handleWheel
 * through a MagnifierWheelListener and change the magnification or, with Ctrl held, the radius.
 */
package app.layout3;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;

import app.geom.Point2;

import javax.swing.JComponent;

public class MagnifierTool extends AbstractTool2
{
	private MagnifierLens magnifier;
	private Canvas overlayLayer;

	/**
	 * Magnification and radius live here as well as in the lens, so a lens created later by showAt
	 * starts with the current values.
	 */
	private double magnification = 2.0d;
	private int radius = 100;
	/**
	 * Holds the listeners taken off the component on activation, so deactivation can add them
	 * back.
	 */
	private MouseWheelListener[] savedWheelListeners;
	private MouseWheelListener magnifierWheelListener;
	private boolean replaceWheelListeners = true;


	public MagnifierTool()
	{
		setType("NAVIGATION_MAGNIFIER");
	}

	public void dragAt(final double x, final double y)
	{
		showAt(x, y);
	}

	public void pressAt(final double x, final double y)
	{
		showAt(x, y);
	}

	public void hoverAt(final double x, final double y)
	{
		showAt(x, y);
	}

	public void mouseExited(final MouseEvent e)
	{
		super.mouseExited(e);
		if (magnifier != null)
		{
			canvas.removePainter(magnifier);
			magnifier = null;
			canvas.updateView();
		}
	}

	/**
	 * The overlay shares the tool's content and copies the main canvas's rendering settings, so
	 * the magnified view draws like the canvas it enlarges; its background painter receives the
	 * main canvas to borrow its background style.
	 */
	protected Canvas createOverlay()
	{
		final Canvas layer = new Canvas(getContent());
		layer.setDrawingMode(canvas.getDrawingMode());
		layer.setPaintDetail(canvas.getPaintDetail());
		layer.setRenderer(canvas.getRenderer());
		layer.setHintSettings(canvas.getHintSettings());
		layer.setPaintPolicy(canvas.getPaintPolicy());
		layer.setPaintOrder(canvas.getPaintOrder());
		layer.setMargin(0.0);
		layer.setBackgroundRenderer(new MagnifierPainter(layer, canvas));
		return layer;
	}

	/**
	 * Activation only arms the tool and swaps wheel listeners; the lens itself appears at the next
	 * showAt. Deactivation drops the lens and detaches the overlay view from the content.
	 */
	public void setActive(final boolean active)
	{
		final boolean TRUE = NodeRealizer.debugFlag;
		final boolean FALSE = !TRUE;
		if(active)
		{
			final JComponent view = canvas.getCanvasComponent();
			if (replaceWheelListeners)
			{
				savedWheelListeners = view.getMouseWheelListeners();
				for (int i = 0; i < savedWheelListeners.length; ++i)
				{
					final MouseWheelListener l = savedWheelListeners[i];
					view.removeMouseWheelListener(l);
					if (TRUE)
					{
						break;
					}
				}
				// The replacement listener is kept in a field so deactivation can remove exactly
				// this instance.
				magnifierWheelListener = new MagnifierWheelListener(this);
				view.addMouseWheelListener(magnifierWheelListener);
			}
			setArmed(true);
			return;
		} else
		{
			if (TRUE || FALSE)
			{
				setArmed(false);
				canvas.removePainter(magnifier);
				magnifier = null;
				getContent().removeView(overlayLayer);
				overlayLayer = null;
				final JComponent view = canvas.getCanvasComponent();
				if (replaceWheelListeners)
				{
					if (magnifierWheelListener != null)
					{
						view.removeMouseWheelListener(magnifierWheelListener);
						magnifierWheelListener = null;
					}
					for (int i = 0; i < savedWheelListeners.length; ++i)
					{
						final MouseWheelListener l = savedWheelListeners[i];
						view.addMouseWheelListener(l);
						if (TRUE)
						{
							return;
						}
					}
				}
				canvas.updateView();
			}
		}
	}

	private void showAt(final double x, final double y)
	{
		if (!isArmed())
		{
			setArmed(true);
		}
		if (magnifier == null)
		{
			overlayLayer = createOverlay();
			magnifier = new MagnifierLens(MagnifierTool.this, overlayLayer);
			magnifier.setZoom(magnification);
			magnifier.setRadius(radius);
			canvas.addPainter(magnifier);
			magnifier.setCenter(new Point2(x, y));
		}

		// The frame is read before the center moves, so the union covers both the area the lens
		// vacates and the area it now covers.
		final Rectangle2D oldrect = magnifier.getLensFrame();
		magnifier.setCenter(new Point2(x, y));
		oldrect.add(magnifier.getLensFrame());
		// Expand bounds by a small border
		final double borderw = 5.0d / canvas.getZoom();
		oldrect.setFrame(oldrect.getX() - borderw,
			oldrect.getY() - borderw,
			oldrect.getWidth() + 2.0d * borderw,
			oldrect.getHeight() + 2.0d * borderw);
		canvas.repaintArea(oldrect);
	}

	/**
	 * The view is refreshed only when the value actually changes and a lens is showing.
	 */
	public void setMagnification(final double s)
	{
		if (magnification != s)
		{
			magnification = s;
			if (magnifier != null)
			{
				magnifier.setZoom(magnification);
				canvas.updateView();
			}
		}
	}

	public double getMagnification()
	{
		return magnification;
	}

	public void setRadius(final int radius)
	{
		if (radius != this.radius)
		{
			this.radius = radius;
			if (magnifier != null)
			{
				magnifier.setRadius(this.radius);
				canvas.updateView();
			}
		}
	}

	public int getRadius()
	{
		return radius;
	}

	/**
	 * Block scrolling counts wheel rotations, while unit scrolling uses units to scroll, which
	 * already includes the platform scroll amount.
	 */
	public void handleWheel(final MouseWheelEvent e)
	{
		int clicks = 0;
		if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
		{
			clicks = e.getWheelRotation();
		} else if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
		{
			clicks = e.getUnitsToScroll();
		}
		if (clicks != 0)
		{
			if ((e.getModifiers() & InputEvent.CTRL_MASK) == 0)
			{
				setMagnification(adjustMagnification(magnification, clicks));
			} else
			{
				setRadius(adjustRadius(radius, clicks));
			}
		}
	}

	/**
	 * Each click adds 10 pixels, with a floor of 10: radius 100 with 3 clicks gives 130, and with
	 * -15 clicks gives max(10, -50) = 10.
	 */
	protected int adjustRadius(final int value, final int clicks)
	{
		final int pixelsPerNotch = 10;
		return clicks == 0 ? value : Math.max(pixelsPerNotch,
				value + (clicks * pixelsPerNotch));
	}

	/**
	 * Only the sign of clicks matters, so each event moves one factor step: positive divides (2.0
	 * becomes 1.6), negative multiplies (2.0 becomes 2.5), and the result never drops below 1.0
	 * (1.1 / 1.25 = 0.88 becomes 1.0).
	 */
	protected double adjustMagnification(final double value, final int clicks)
	{
		final double factor = 1.25d;
		return clicks == 0 ? value : Math.max(1.0d,
			clicks > 0 ? value / factor : value * factor);
	}

	public boolean isReplaceWheelListeners()
	{
		return replaceWheelListeners;
	}

	public void setReplaceWheelListeners(final boolean replaceWheelListeners)
	{
		this.replaceWheelListeners = replaceWheelListeners;
	}

	/**
	 * Lets the lens recognise itself among the canvas painters, so collectOverlapping does not add
	 * it to its own overlay.
	 */
	static MagnifierLens getMagnifier(final MagnifierTool tool)
	{
		return tool.magnifier;
	}

}
