/*
 * Renders a painter's content into an offscreen HiDpiImage the size of the component, and paints
 * that image to the screen. Each paint first brings the image up to date: the subclass supplies
 * the target offset, and it is compared with the offset the image was last drawn at. A change on
 * one axis shifts the existing pixels and repaints only the strip that comes into view, while a
 * change on both axes, or a shift at least the axis length, repaints everything. setBounds drops
 * the image on resize, so the next paint rebuilds it. The painter gets a clip of the full bounds,
 * and the rectangle that really needs drawing is passed through the CLIP_HINT rendering hint.
 */
package com.welneria.framework.gui.scroll;

import com.welneria.framework.gui.HiDpiImage;
import com.welneria.framework.gui.HiDpiUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A view based on a cached image. The whole view is drawn to the image, and then only the portion of the image that's visible is displayed, with an offset
 * specifying which region to draw.
 */
public abstract class CachedView extends JComponent implements SwingConstants {
	/**
	 * Rendering hint key whose value is the Rectangle of the cache that needs redrawing. It
	 * accepts only Rectangle values, and painters can read it to limit their work.
	 */
	public static final RenderingHints.Key CLIP_HINT = new RenderingHints.Key(0) {
		@Override
		public boolean isCompatibleValue(Object value) {
			return value instanceof Rectangle;
		}
	};
	private Painter owner;
	private ScrollPanel scrollPane;
	private HiDpiImage cache;
	private ToolTipProvider tooltipProvider;
	/**
	 * Offset the cache content was last drawn at, compared with currentOffset to decide how much
	 * of the cache must be redrawn.
	 */
	private Point renderedOffset = new Point(0, 0);
	private Point currentOffset = new Point(0, 0);
	private Dimension sizeOverride;
	/**
	 * Transform returned by copyAreaScaled, reused across scrolls; scrollCache adds its
	 * translation, divided by the cache scale, to the painter's origin.
	 */
	private HiDpiImage.TransformParams dirtyRegion = new HiDpiImage.TransformParams();
	
	public CachedView(Painter owner, ScrollPanel scrollPane) {
		this.owner = owner;
		this.scrollPane = scrollPane;
		
		setBackground(SwingUtils.getControlBackgroundColor());
		// The component already paints from its own offscreen image.
		setDoubleBuffered(false);
	}
	
	public void setTooltipProvider(ToolTipProvider tooltipProvider) {
		this.tooltipProvider = tooltipProvider;
	}
	
	public ScrollPanel getScrollPane() {
		return scrollPane;
	}
	
	@Override
	public String getToolTipText(MouseEvent event) {
		if (tooltipProvider == null)
			return null;
		
		// Converts the mouse position into content coordinates; e.g. with offset (0,200) and the
		// mouse at (10,15) the provider is asked about (10,215).
		Point point = new Point(currentOffset);
		point.translate(event.getX(), event.getY());
		
		return tooltipProvider.getToolTipText(point);
	}

	@Override
	public void repaint(long time, int x, int y, int width, int height) {
		Container parent = getParent();
		
		if (parent != null) {
			// Repaints the matching area of the parent, translated by this component's position,
			// so this child is redrawn as part of the parent's paint.
			parent.repaint(time, x + getX(), y + getY(), width, height);
		} else {
			super.repaint(time, x, y, width, height);
		}
	}
	
	public void setSizeOverride(Dimension sizeOverride) {
		this.sizeOverride = sizeOverride;
	}
	
	@Override
	public int getWidth() {
		// A positive override width replaces the real width; an override width of 0 or less falls
		// back to the laid-out width, so the two axes can be overridden separately.
		if (sizeOverride == null || sizeOverride.width <= 0) 
			return super.getWidth();
		else
			return sizeOverride.width;
	}
	
	@Override
	public int getHeight() {
		if (sizeOverride == null || sizeOverride.height <= 0) 
			return super.getHeight();
		else
			return sizeOverride.height;
	}
	
	/**
	 * Paints straight into the given graphics without using or updating the cache.
	 */
	public void paintContent(Graphics2D g) {
		owner.paint(this, g);
	}

	@Override
	public void paint(Graphics graphicsIn) {
		Graphics2D g = (Graphics2D) graphicsIn;
		// Updates or creates the cache before it is drawn, so the image matches the current
		// offset.
		paintWithOffset(g);
		
		if (cache != null)
			cache.paintScaled(g);
	}
	
	public void repaintRegion(Rectangle r) {
		// Works only once a cache exists; the region is redrawn in the cache and then scheduled
		// for repaint on screen.
		if (cache != null) {
			Graphics2D g = (Graphics2D) getGraphics();
			paintWithOffset(g);
			paintRegion(g, r);
			
			repaint(r);
		}
	}
	
	public void refreshCache() {
		// Redraws the whole cache at the last target offset without reading a new one.
		if (cache != null)
			paintFull((Graphics2D) getGraphics());
		
		repaint();
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Compared through getWidth/getHeight, so an active size override counts as the current
		// size; dropping the cache makes the next paint build one at the new size.
		boolean resized = getWidth() != width || getHeight() != height;
		
		if (resized)
			cache = null;
		
		super.setBounds(x, y, width, height);
	}
	
	protected abstract int getTargetY();

	protected abstract int getTargetX();
	
	protected abstract boolean usesScrollOffset();

	protected Painter getOwner() {
		return owner;
	}
	
	/**
	 * Example: rendered (0,100), current (0,130) means only Y changed, so the cache scrolls by
	 * 100-130 = -30 vertically. renderedOffset is updated last so the next call compares against
	 * this state.
	 */
	private void paintWithOffset(Graphics2D g) {
		updateTargetOffset();
		
		if (cache == null)
			createCache(g);
		
		else {
			boolean offsetXChanged = currentOffset.x != renderedOffset.x;
			boolean offsetYChanged = currentOffset.y != renderedOffset.y;
			
			// paint the whole image if both offsets have changed
			if (offsetXChanged && offsetYChanged)
				paintFull(g);
			
			else if (offsetXChanged) 
				scrollCache(renderedOffset.x - currentOffset.x, HORIZONTAL, g);
			
			else if (offsetYChanged) 
				scrollCache(renderedOffset.y - currentOffset.y, VERTICAL, g);
		}
		
		renderedOffset.setLocation(currentOffset);
	}
	
	/**
	 * Package-private so ScrollPanel can refresh the offset before the next paint.
	 */
	void updateTargetOffset() {
		currentOffset.setLocation(getTargetX(), getTargetY());
	}
		
	private void createCache(Graphics2D graphics) {
		// An overridden size gets a scale of 1.0; otherwise the scale follows the target graphics.
		cache = new HiDpiImage(getWidth(), getHeight(), true, sizeOverride != null ? 1.0 : HiDpiUtil.getScale(graphics));
		paintFull(graphics);
	}
	
	public HiDpiImage getCache() {
		return cache;
	}
	
	private void paintFull(Graphics2D g) {
		paintRegion(g, new Rectangle(0, 0, getWidth(), getHeight()));
	}
	
	/**
	 * The dirty region goes only into the hint, while the clip covers the whole cache.
	 */
	private void paintRegion(Graphics2D outernerGraphics, Rectangle dirtyRegion) {
		Graphics2D g = prepareCacheGraphics(outernerGraphics);
		if(g == null) {
			return; 
		}
		applyClip(dirtyRegion, g);
		
		// Adjust the offset for the scroll panel's alignment mode
		g.translate(-currentOffset.x, -currentOffset.y + getScrollOffsetY());
		
		try {
			owner.paint(this, g);
		} finally {
			g.dispose();
		}
	}
	
	private int getScrollOffsetY() {
		return usesScrollOffset() ? getScrollPane().getAlignmentOffset() : 0;
	}
	
	private void applyClip(Rectangle dirtyRegion, Graphics2D g) {
		g.setClip(new Rectangle(0, 0, getWidth(), getHeight()));
		g.setRenderingHint(CLIP_HINT, dirtyRegion);
	}
	
	/**
	 * Copies color, font and the hi-dpi flag from the outer graphics. Returns null for null outer
	 * graphics, and callers then skip drawing; callers dispose the returned graphics.
	 */
	private Graphics2D prepareCacheGraphics(Graphics2D outerGraphics) {
		Graphics2D innerGraphics = (Graphics2D) cache.getGraphics();
		if (outerGraphics != null) {
			innerGraphics.setColor(outerGraphics.getColor());
			innerGraphics.setFont(outerGraphics.getFont());
			innerGraphics.setRenderingHint(HiDpiUtil.HI_DPI_SCALE_HINT, HiDpiUtil.isHiDpi(outerGraphics));

			SwingLafUtils.enableAntiAliasing(innerGraphics);
			return innerGraphics;
		} else {
			return null;
		}
	}
	
	/**
	 * Shift the cached image by delta along the given axis, and then paint the newly exposed
	 * section of the image, from the region not covered by the old image.
	 */
	private void scrollCache(int delta, int groupType, Graphics2D g2d) {
		// A shift as large as the axis leaves none of the old pixels in view, so everything is
		// repainted.
		if (Math.abs(delta) >= getAxisSize(groupType)) {
			paintFull(g2d);
			return;
		}
		
		// Only the scrolled axis gets the shift; the other stays 0.
		int targetX = selectAxisValue(delta, groupType, HORIZONTAL);
		int targetY = selectAxisValue(delta, groupType, VERTICAL);
		Graphics2D g = prepareCacheGraphics(g2d);
		if(g == null) {
			return;
		}
		try { 
			// Example: height 300, vertical delta -30 gives a source rect at y 30 with height 270
			// and shift (0,-30); the exposed strip then starts at y 269 with height 32.
			Rectangle sourceRect = computeVisibleRect(delta, groupType);
			dirtyRegion = cache.copyAreaScaled(sourceRect, targetX, targetY, dirtyRegion);
			double scale = cache.getScale();
			applyClip(computeExposedStrip(delta, groupType), g);
			g.translate(-currentOffset.x - (dirtyRegion.getM02() / scale), -currentOffset.y - (dirtyRegion.getM12() / scale) + getScrollOffsetY());
			owner.paint(this, g);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Only HORIZONTAL and VERTICAL are valid; any other value throws through invalidAxis.
	 */
	private int getAxisSize(int groupType) {
		switch (groupType) {
		case HORIZONTAL:
			return getWidth();
		case VERTICAL:
			return getHeight();
		default:
			return invalidAxis(groupType);
		}
	}

	private int invalidAxis(int groupType) {
		throw new RuntimeException("invalid constant: " + groupType);
	}

	/**
	 * Return either the delta value, or 0.
	 */
	private int selectAxisValue(int delta, int groupType, int comparison) {
		return groupType == comparison ? delta : 0;
	}

	/**
	 * Get a rectangle representing the areas of the cache that are still visible, when the cache is offset according to delta.
	 */
	private Rectangle computeVisibleRect(int delta, int groupType) {
		int absDelta = Math.abs(delta);
		
		int offset = delta < 0 ? absDelta : 0;
		
		Rectangle rectangle = new Rectangle(0, 0, getWidth(), getHeight());
		if (groupType == HORIZONTAL) {
			rectangle.x += offset;
			rectangle.width -= absDelta;
		} else if (groupType == VERTICAL) {
			rectangle.y += offset;
			rectangle.height -= absDelta;
		}
		
		return rectangle;
	}

	/**
	 * Return a rectangle along a particular axis that represents the parts of the cache that are newly visible. This is used as a clip area for
	 * re-rendering.
	 */
	private Rectangle computeExposedStrip(int delta, int groupType) {
		int absDelta = Math.abs(delta);
		
		Rectangle rectangle = new Rectangle(0, 0, 0, 0);
		if (groupType == HORIZONTAL) {
			rectangle.x = (delta > 0 ? 0 : getWidth() - absDelta) - 1;
			rectangle.width = absDelta + 2;
			rectangle.height = getHeight();
			
		} else if (groupType == VERTICAL) {
			rectangle.y = (delta > 0 ? 0 : getHeight() - absDelta) - 1;
			rectangle.height = absDelta + 2;
			rectangle.width = getWidth();
		}
		
		return rectangle;
	}
}
