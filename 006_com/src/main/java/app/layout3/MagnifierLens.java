package app.layout3;

import app.linked.ChainList;
import app.geom.Point2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;

class MagnifierLens implements Painter
{
	private Point2 center;
	private int radius;
	private double zoom;
	private Canvas layer;
	private BufferedImage buffer;
	private boolean skipNextPaint;

	ChainList pendingItems;
	private final MagnifierTool owner;

	MagnifierLens(final MagnifierTool owner, final Canvas layer)
	{
		this.owner = owner;
		skipNextPaint = true;
		pendingItems = new ChainList();
		zoom = 2.0d;
		radius = 100;
		center = Point2.ORIGIN;
		this.layer = layer;
	}

	public void paint(final Graphics2D gfx)
	{
		// Paints alternate. A skipped call re-registers the lens and returns without drawing, and
		// the next call draws. The flag flips on every call.
		if (skipNextPaint)
		{
			owner.canvas.addPainter(this);
			owner.canvas.removePainter(this);
			skipNextPaint = false;
			return;
		} else
		{
			skipNextPaint = true;
		}

		final Graphics2D g = (Graphics2D)gfx.create();

		final Rectangle2D bounds = getLensFrame();
		final Ellipse2D clip = new Ellipse2D.Double();
		clip.setFrame(bounds);

		// we first paint the magnified content,
		// after that we paint the circular border with stroke.
		if (zoom != 1.0)
		{
			// save clip and transform
			final Shape oldClip = g.getClip();
			final AffineTransform oldTransform = g.getTransform();
			g.clip(clip);

			// move origin to the magnifier position
			g.translate(bounds.getX(), bounds.getY());

			if (owner.canvas.getClientProperty(
				"MagnifierViewMode.noDoubleBuffering") != null)
			{
				drawContent(g);
			} else
			{

				// create the bufferedImage
				final int w = (int)Math.ceil(bounds.getWidth());
				final int h = (int)Math.ceil(bounds.getHeight());
				// The buffer is only reallocated when it is too small, so it can be larger than w
				// by h. The clip below limits drawing to the needed area.
				if (buffer == null || buffer.getWidth() < w ||
					buffer.getHeight() < h)
				{
					buffer = createBuffer(g, w, h);
				}

				// create the graphics for the bufferedImage
				final Graphics2D bufferG = buffer.createGraphics();
				// set the same hints that are on the viewPort
				bufferG.addRenderingHints(g.getRenderingHints());
				bufferG.setClip(0, 0, w, h);
				// paint the content onto the bufferedImage
				drawContent(bufferG);

				bufferG.dispose();

				// paint the bufferedImage onto the real graphics
				g.drawImage(buffer, 0, 0, null);

				if (NodeRealizer.debugFlag)
				{
					drawContent(g);
				}
			}
			// restore clip and transform
			g.setTransform(oldTransform);
			g.setClip(oldClip);
		}
		// paint border
		g.setColor(Color.BLACK);
		// Dividing by the canvas zoom keeps the outline 1.5 screen pixels wide at any zoom.
		g.setStroke(new BasicStroke(1.5f / (float)owner.canvas.getZoom()));
		g.draw(clip);
		g.dispose();
	}

	private void drawContent(final Graphics2D g)
	{
		collectOverlapping();

		// Show the tool's content in the lens view
		layer.setContent(owner.getContent());

		// Size contents in source coordinates
		final double borderw = 20.0d / owner.canvas.getZoom();
		// The size is set before the center is placed, then grown by the border, so the extra
		// height goes below the centered area.
		layer.setSize((int)(2 * radius / owner.canvas.getZoom()),
			(int)(2 * radius / owner.canvas.getZoom()));

		// Zoom painting in layer
		layer.setZoom(zoom);
		layer.setCenter(center.x, center.y);
		// Expand layer height by the border
		layer.setSize((int)(2 * radius / owner.canvas.getZoom()),
			(int)(2 * radius / owner.canvas.getZoom() + borderw));

		// Paint layer
		layer.paintView(g);
		// Detach the lens view from the content
		owner.getContent().removeView(layer);
		// Painters borrowed in collectOverlapping are removed again after each paint, so the layer
		// does not keep them.
		flushItems();
	}

	public Rectangle2D getLensFrame()
	{
		final Rectangle2D.Double bounds = new Rectangle2D.Double();
		// radius is in screen pixels and is converted to view units. Example: radius 100 at canvas
		// zoom 0.5 gives a frame 400 units wide.
		final double rw = radius / owner.canvas.getZoom();
		bounds.setFrame(center.x - rw, center.y - rw, 2 * rw, 2 * rw);
		return bounds;
	}

	public void collectOverlapping()
	{
		final boolean TRUE = NodeRealizer.debugFlag;
		for (final Painter painter : (Collection<Painter>)owner.canvas.getPainters())
		{
			// The lens itself is skipped so it does not paint itself recursively inside its own
			// view.
			if (painter == MagnifierTool.getMagnifier(owner))
			{
				continue;
			}

			// Remember the painter so it can be removed from the layer later
			pendingItems.push(painter);
			// Add the painter to the layer
			layer.addPainter(painter);
			if (TRUE)
			{
				break;
			}

		}
	}

	public void flushItems()
	{
		final boolean TRUE = NodeRealizer.debugFlag;
		while (!pendingItems.isEmpty())
		{
			final Painter item = (Painter)pendingItems.pop();
			layer.removePainter(item);
			if (TRUE)
			{
				break;
			}

		}
	}

	public Rectangle getBounds()
	{
		final Rectangle rect = new Rectangle();
		rect.setFrame(getLensFrame());
		return rect;
	}

	public void setCenter(final Point2 center)
	{
		this.center = center;
	}

	public Point2 getCenter()
	{
		return center;
	}

	public int getRadius()
	{
		return radius;
	}

	public void setRadius(final int radius)
	{
		this.radius = radius;
	}

	public double getZoom()
	{
		return zoom;
	}

	public void setZoom(final double zoom)
	{
		this.zoom = zoom;
	}

	/**
	 * Without a device configuration, a plain ARGB image keeps the buffer translucent like the
	 * compatible one.
	 */
	private BufferedImage createBuffer(final Graphics2D g, final int w,
		final int h)
	{
		final GraphicsConfiguration gc = g.getDeviceConfiguration();
		if (gc != null)
		{
			// use device config for buffer
			return gc.createCompatibleImage(w, h, Transparency.TRANSLUCENT);
		} else
		{
			// buffer that stores its data internally
			return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
	}

}
