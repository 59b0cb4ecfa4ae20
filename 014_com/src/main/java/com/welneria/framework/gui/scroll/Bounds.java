package com.welneria.framework.gui.scroll;

import com.welneria.framework.gui.OffscreenBuffer;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A view into scrollable content that renders through a back buffer.
 * The ScrollPanel's canvas and its headers extend this class.
 */
@SuppressWarnings("serial")
abstract public class Bounds extends JComponent implements SwingConstants
{
	/** The content painted into this view. */
	private Content content;

	/** The owning scroll panel. */
	private ScrollPanel scrollPanel;

	/** The back buffer to receive views into the scrolled window. */
	private OffscreenBuffer buffer;

	/** Painter for generating tooltips. */
	private Painter painter;

	/** Scroll offsets before and after a repaint. */
	private Point previousOffset = new Point(0, 0);
	private Point currentOffset = new Point(0, 0);

	/**
	 * This override, when non-null, forces the size to match this value
	 * rather than the actual computed size.  This is used to create snapshots.
	 */
	private Dimension sizeOverride;

	/**
	 * Creates the view with a white background and Swing double buffering
	 * turned off.
	 */
	public Bounds(Content content, ScrollPanel scrollPanel)
	{
		this.content = content;
		this.scrollPanel = scrollPanel;
		setBackground(Color.WHITE);
		setDoubleBuffered(false);
	}

	public void setPainter(Painter painter)
	{
		this.painter = painter;
	}

	/** Reference to ScrollPanel instance. */
	public ScrollPanel getScrollPanel()
	{
		return scrollPanel;
	}

	/**
	 * Asks the painter for the tooltip at the mouse position in content
	 * coordinates.
	 */
	@Override
	public String getToolTipText(MouseEvent e)
	{
		if (painter != null)
		{
			// The mouse position is shifted by the scroll offset to get a content position.
			Point globalHit = new Point(currentOffset);
			globalHit.translate(e.getX(), e.getY());
			return painter.tooltipAt(globalHit);
		}
		else
		{
			return null;
		}
	}

	/** Repaints through the parent, if there is one. */
	@Override
	public void repaint(long tm, int x, int y, int width, int height)
	{
		Container parent = getParent();
		if (parent != null)
		{
			// Repaints go through the parent in parent coordinates, so the parent paints this
			// area.
			parent.repaint(tm, x + getX(), y + getY(), width, height);
		}
		else
		{
			super.repaint(tm, x, y, width, height);
		}
	}

	/**
	 * Enables a size other than what is reported by the defaults.  This
	 * is used to generate snapshots.
	 */
	public void setSizeOverride(Dimension sizeOverride)
	{
		this.sizeOverride = sizeOverride;
	}

	/**
	 * Only a positive override width replaces the real width.
	 */
	@Override
	public int getWidth()
	{
		// The override replaces the width only when positive, so a header override of 0 keeps the
		// real cross size.
		return sizeOverride != null && sizeOverride.width > 0 ? sizeOverride.width : super.getWidth();
	}

	/**
	 * Only a positive override height replaces the real height.
	 */
	@Override
	public int getHeight()
	{
		return sizeOverride != null && sizeOverride.height > 0 ? sizeOverride.height : super.getHeight();
	}

	/**
	 * For use in wrapping this into a big snapshot image.
	 */
	public void paintContent(Graphics2D g)
	{
		content.paintInto(this, g);
	}

	/** Updates the back buffer and paints it to the screen. */
	@Override
	public void paint(Graphics g)
	{
		Graphics2D offgc = (Graphics2D) g;
		paintWithScroll(offgc);
		if (buffer != null)
		{
			buffer.paintTo(offgc);
		}
	}

	/**
	 * Repaints the given region into the buffer and schedules a repaint of it.
	 */
	public void repaintRegion(Rectangle rect)
	{
		if (buffer != null)
		{
			Graphics2D offgc = (Graphics2D) getGraphics();
			paintWithScroll(offgc);
			paintClip(offgc, rect);
			repaint(rect);
		}
	}

	/**
	 * Repaints the whole buffer, if there is one, and then schedules a repaint.
	 */
	public void refresh()
	{
		if (buffer != null)
		{
			Graphics2D offgc = (Graphics2D) getGraphics();
			paintFull(offgc);
		}
		repaint();
	}

	@Override
	public void setBounds(int x, int y, int width, int height)
	{
		// getWidth and getHeight include any size override, so a change is detected against the
		// overridden size.
		boolean boundsChanged = getWidth() != width || getHeight() != height;
		if (boundsChanged)
		{
			// A size change discards the buffer; the next paint creates one of the new size.
			buffer = null;
		}
		super.setBounds(x, y, width, height);
	}

	protected abstract int scrollY();

	protected abstract int scrollX();

	protected Content getContent()
	{
		return content;
	}

	private void paintWithScroll(Graphics2D offgc)
	{
		// Update the scrolled coordinates as first order of business.
		updateOffset();

		if (buffer == null)
		{
			createBuffer(offgc);
		}
		else
		{
			boolean scrolledX = currentOffset.x != previousOffset.x;
			boolean scrolledY = currentOffset.y != previousOffset.y;

			// A diagonal scroll cannot be one copyArea, so the whole buffer is repainted.
			if (scrolledX && scrolledY)
			{
				paintFull(offgc);
			}
			else if (scrolledX)
			{
				scrollBuffer(previousOffset.x - currentOffset.x, HORIZONTAL, offgc);
			}
			else if (scrolledY)
			{
				scrollBuffer(previousOffset.y - currentOffset.y, VERTICAL, offgc);
			}
		}
		// The offset is recorded only after the buffer matches it, so the next paint shifts by the
		// change since this one.
		previousOffset.setLocation(currentOffset);
	}

	/** Reads the current scroll offset. */
	void updateOffset()
	{
		this.currentOffset.setLocation(scrollX(), scrollY());
	}

	/** Creates a back buffer of the current size and paints all of it. */
	private void createBuffer(Graphics2D offgc)
	{
		// High DPI buffering is used only on screen, not for snapshots sized by an override.
		buffer = new OffscreenBuffer(getWidth(), getHeight(), true, SwingLafUtils.isHighDpi() && sizeOverride == null);
		paintFull(offgc);
	}

	/** Renders the whole content window into the buffer. */
	private void paintFull(Graphics2D offgc)
	{
		paintClip(offgc, new Rectangle(0, 0, getWidth(), getHeight()));
	}

	/**
	 * Paints the content into the buffer, clipped to the given rectangle.
	 * Nothing is painted when the given graphics is null.
	 */
	private void paintClip(Graphics2D offgc, Rectangle r)
	{
		Graphics2D bgc = prepareBuffer(offgc);
		if (bgc == null)
		{
			return;
		}
		bgc.setClip(r);
		// Buffer pixels map to content coordinates by adding the scroll offset, so the content
		// paints in its own coordinates.
		bgc.translate(-currentOffset.x, -currentOffset.y);
		try
		{
			content.paintInto(this, bgc);
		}
		finally
		{
			bgc.dispose();
		}
	}

	/**
	 * Buffer preparation that is common to full painting and partial
	 * painting with the damaged portion exposed.
	 */
	private Graphics2D prepareBuffer(Graphics2D offgc)
	{
		Graphics2D bgc = (Graphics2D) buffer.getGraphics();
		if (offgc != null)
		{
			bgc.setColor(offgc.getColor());
			bgc.setFont(offgc.getFont());
		}
		else
		{
			// A null graphics paints nothing; refresh and repaintRegion pass getGraphics, which is
			// null until the component is displayable.
			return null;
		}
		return bgc;
	}

	/**
	 * Shifts the buffer contents by the scroll delta and paints only the
	 * newly exposed strip; repaints everything if the delta is as large as
	 * the buffer.
	 * 
	 * @param delta the displacement (positive if negative scroll bar)
	 * @param axis the axis constant for the direction of scroll
	 */
	private void scrollBuffer(int delta, int axis, Graphics2D offgc)
	{
		int offgcBufferWidth = sizeAlong(axis);
		// A shift as large as the buffer leaves nothing to copy, so the whole buffer is repainted.
		if (Math.abs(delta) >= offgcBufferWidth)
		{
			paintFull(offgc);
			return;
		}

		int dx = axisDelta(delta, axis, HORIZONTAL);
		int dy = axisDelta(delta, axis, VERTICAL);

		Graphics2D bgc = prepareBuffer(offgc);
		if (bgc == null)
		{
			return;
		}
		try
		{
			Rectangle source = sourceRect(delta, axis);
			bgc.copyArea(source.x, source.y, source.width, source.height, dx, dy);
			Rectangle r = freshRect(delta, axis);
			bgc.setClip(r);
			bgc.translate(-currentOffset.x, -currentOffset.y);
			this.content.paintInto(this, bgc);
		}
		finally
		{
			bgc.dispose();
		}
	}

	/**
	 * @return an axis delta in terms of whether the current axis is the
	 * 	 requested one
	 */
	private int axisDelta(int delta, int a, int requested)
	{
		return a == requested ? delta : 0;
	}

	/**
	 * @param delta the displacement (positive if negative scroll bar)
	 * @param axis the axis constant for the direction of scroll
	 * @return the part of the buffer that is copied for a scroll of delta.
	 */
	private Rectangle sourceRect(int delta, int axis)
	{
		int abs = Math.abs(delta);
		// Example, width 200, delta -30 (content scrolled right by 30): columns 30 to 199 are
		// copied 30 pixels left, and the fresh strip is x 170, width 30.
		int sourceOffset = delta < 0 ? abs : 0;
		Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
		if (axis == HORIZONTAL)
		{
			r.x += sourceOffset;
			r.width -= abs;
		}
		else if (axis == VERTICAL)
		{
			r.y += sourceOffset;
			r.height -= abs;
		}
		return r;
	}

	/**
	 * @param delta the displacement (positive if negative scroll bar)
	 * @param axis the axis constant for the direction of scroll
	 * @return the strip that is newly exposed after a scroll of delta.
	 */
	private Rectangle freshRect(int delta, int axis)
	{
		int abs = Math.abs(delta);
		Rectangle r = new Rectangle(0, 0, 0, 0);
		if (axis == HORIZONTAL)
		{
			// A positive delta moves the content down or right, exposing the leading edge; a
			// negative one exposes the trailing edge.
			r.x = delta > 0 ? 0 : getWidth() - abs;
			r.width = abs;
			r.height = getHeight();
		}
		else if (axis == VERTICAL)
		{
			r.y = delta > 0 ? 0 : getHeight() - abs;
			r.height = abs;
			r.width = getWidth();
		}
		return r;
	}

	/**
	 * @return the size of this offscreen buffer along the specified axis
	 */
	private int sizeAlong(int orientation)
	{
		switch (orientation)
		{
			case HORIZONTAL:
				return getWidth();
			case VERTICAL:
				return getHeight();
			default:
				return invalidAxis(orientation);
		}
	}

	/**
	 * Throws an exception naming the invalid axis constant.
	 */
	private int invalidAxis(int axis)
	{
		throw new RuntimeException("invalid constant: " + axis);
	}
}
