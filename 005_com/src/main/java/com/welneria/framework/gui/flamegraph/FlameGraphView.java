/*
 * Draws a flame graph as stacked fixed-height rows inside a zoomable scroll panel, taking rows,
 * root, selection, colours and actions from the FlameGraphPanelBase model. Each node's x and width
 * are its start and width relative to the model's root, multiplied by the view width minus
 * padding, so zooming only changes the view width. hitTest, getEntryBounds, showEntry and paint
 * all rely on this same mapping, so padding or row height must change in all of them together.
 * paint fills the visible area with the background, then paints each visible row, with bordered
 * nodes last and a gradient highlight behind the selected node. The collapsed flag holds
 * fit-to-window mode and decides whether the fit button is shown.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.ScrollAnchor;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.scroll.ScrollViewport;
import com.welneria.framework.gui.scroll.ZoomablePanel;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class FlameGraphView<F extends FlameGraphNode> extends ZoomablePanel implements FlameView<F> {

	/**
	 * Pixel height of a row; it is also the scroll unit and the divisor that turns a y value into
	 * a row index.
	 */
	private static final int ROW_HEIGHT = 16;
	public static final int PADDING = 10;
	/**
	 * paint shifts rows down by this value, while hitTest and getEntryY use PADDING; both are 10,
	 * so painted rows and hit rows line up.
	 */
	private static final int TOP_PADDING = 10;
	/**
	 * Pixels left free between neighbouring nodes; getEntryBounds adds it back so a rectangle
	 * covers the node and its gaps.
	 */
	private static final int GAP = 2;

	/**
	 * Pixels over which the selection highlight fades out on each side; paint widens its repainted
	 * area by the same amount.
	 */
	private static final int HIGHLIGHT_MARGIN = 30;

	private static final Color SELECTED_COLOR = new LightOrDarkColor(new Color(126, 243, 174, 128), new Color(24, 179, 84, 128));

	/**
	 * Fully transparent copy of the control background, so the gradient fades into the background
	 * rather than toward another hue.
	 */
	private static final Color TRANSPARENT_COLOR = new Color(SwingUtils.getControlBackgroundColor().getRed(), SwingUtils.getControlBackgroundColor().getGreen(), SwingUtils.getControlBackgroundColor().getBlue(), 0);
	/**
	 * The order matches the four gradient stops in paintRow: fade in, solid across the node, fade
	 * out.
	 */
	private static final Color[] GRADIENT_COLORS = {TRANSPARENT_COLOR, SELECTED_COLOR, SELECTED_COLOR, TRANSPARENT_COLOR};

	private FlameGraphPanelBase<F> model;

	/**
	 * True means fit-to-window; it starts true, so the graph first fits the viewport.
	 */
	private boolean collapsed = true;

	public FlameGraphView(FlameGraphPanelBase<F> model) {
		super();
		// The model is assigned before initZoom and initialize run, so overrides reached during
		// them that read model find it set.
		this.model = model;
		initZoom();
		initialize();
	}

	public FlameGraphPanelBase<F> getModel() {
		return model;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// The fit button starts hidden because the view starts fitted; setFitToWindow shows it
		// again once fitting is turned off.
		getZoomFitAction().setButtonVisible(false);
		getZoomView().setScrollAlignment(ScrollAnchor.BOTTOM);
	}

	@Override
	public int getUnitIncrement(int orientation) {
		return ROW_HEIGHT;
	}

	@Override
	public int getBlockIncrement(int orientation) {
		return 10*ROW_HEIGHT;
	}

	@Override
	protected boolean isFitLocked(int orientation) {
		// Lock fitting while the view is narrower than the viewport.
		return getViewWidth() < getZoomView().getViewport().getWidth();
	}

	@Override
	protected boolean canZoomOut() {
		// Zooming out stops once the view is no wider than the viewport; for example, a 900-pixel
		// view in a 1000-pixel viewport cannot shrink further.
		return super.canZoomOut() && getViewWidth() > getZoomView().getViewport().getWidth();
	}

	@Override
	public boolean isFitToWindow() {
		return collapsed;
	}

	@Override
	public void setFitToWindow(boolean b) {
		// Zoom resets to level 0 only when switching from zoomed into fit mode; setting fit again
		// while already fitted leaves the zoom alone.
		if (b && !collapsed) {
			setZoomLevel(0);
		}
		collapsed = b;
		getZoomFitAction().setButtonVisible(!b);
		updateButtons();
	}

	@Override
	protected int getMinSize() {
		// With base exponent 6 this is 10^6 = 1,000,000.
		return (int) Math.pow(10, getBaseExponent());
	}

	@Override
	protected int getBaseExponent() {
		return 6;
	}

	@Override
	protected boolean isZoomEnabled() {
		return true;
	}

	@Override
	public int getMargin() {
		return 10;
	}

	@Override
	public JComponent getViewport() {
		return getZoomView().getViewport();
	}

	@Override
	public void updateLayout() {
		// Height is rows times 16 plus padding above and below; for example, 30 rows give 30*16+20
		// = 500 pixels.
		setViewHeight(ROW_HEIGHT*model.getEntries().size()+PADDING*2);
		refreshView();
		// Scrolling to the end after each layout keeps the bottom edge in view, matching the
		// bottom scroll anchor set in createComponents.
		getZoomView().scrollVerticalToEnd();
	}

	@Override
	protected void afterLayout() {
		add(createToolBar(), "newline unrel, growx, gapleft push");
	}

	@Override
	protected boolean isDragging() {
		return model.isDragging();
	}

	@Override
	protected boolean hasBorder() {
		return true;
	}

	@Override
	public void scrollToRect(Rectangle rectangle) {
		getZoomView().getViewport().showRectangle(rectangle);
	}

	@Override
	public void scrollToEntry(Hit<F> hit) {
		if (hit == null) {
			return;
		}
		getZoomView().getViewport().showRectangle(new Rectangle(0, getEntryY(hit), getViewWidth(), ROW_HEIGHT));
	}

	@Override
	public Hit<F> hitTest(Point point) {
		ScrollPanel zoomView = getZoomView();
		// Removes the top padding, adds the vertical scroll, then divides by row height; y=50 with
		// offset 100 gives (50-10+100)/16 = 8. Integer division truncates toward zero, so a point
		// up to 15 pixels above the first row still yields row 0.
		int row = (point.y-PADDING+zoomView.getVerticalOffset()) / ROW_HEIGHT;
		if (row < 0 || row > model.getEntries().size()-1) {
			return null;
		}
		// x and x+1 are converted to fractions of the usable width, so the entry looks for the
		// node covering that one-pixel span relative to the current root.
		F interior = model.getEntry(row).findNode(zoomInAt(point.x), zoomInAt(point.x+1), model.getRoot());
		if (interior != null) {
			return new Hit<F>(interior, row);
		} else {
			return null;
		}
	}

	@Override
	public Rectangle getEntryBounds(Hit<F> hit) {
		F interior = hit.node;
		int width = getUsableWidth();
		FlameGraphNode top = model.getRoot();
		// With usable width 1000, start 0.25 and no horizontal scroll, x = 10+250-1-0 = 259; a
		// relative width of 0.1 gives w = 100+2 = 102.
		int x = PADDING + (int)(interior.getRelativeStart(top)*width)-GAP/2-getZoomView().getHorizontalValue();
		int w = (int)(interior.getRelativeWidth(top)*width)+GAP;
		int y = getEntryY(hit);
		return new Rectangle(x, y, w, ROW_HEIGHT);
	}

	@Override
	public void expand() {
		// Only switches when zoomed, so calling it in fit mode does nothing.
		if (!isFitToWindow()) {
			setFitToWindow(true);
			applyFitMode();
		}
	}

	@Override
	public void showEntry(Hit<F> hit) {
		F interior = hit.node;
		FlameGraphNode root = model.getRoot();
		float nodeStart = interior.getRelativeStart(root);
		float nodeWidth = interior.getRelativeWidth(root);
		int width = getUsableWidth();
		// x holds the node's pixel width, at least 1, and x2 its left edge in view coordinates.
		int x = (int)Math.max(1, nodeWidth*width-GAP);
		int x2 = (int)(nodeStart*width+PADDING);
		int y = hit.row*ROW_HEIGHT+PADDING;
		ScrollPanel zoomView = getZoomView();
		int hv = zoomView.getHorizontalValue();
		int vv = zoomView.getVerticalOffset();
		ScrollViewport viewport = zoomView.getViewport();
		int vw = viewport.getWidth();
		int vh = viewport.getHeight();
		// Scrolls only when the node's left edge is left of the viewport or its right edge is past
		// it, then puts the left edge 20% into the viewport; x2=2000 in a 1000-pixel viewport sets
		// the bar to 1800.
		if (x2 < hv || (x2 + x > hv+vw)) {
			zoomView.getHorizontalBar().setValue(Math.max(0, (int)(x2-vw*.2)));
			model.viewportChanged();
		}
		// Same rule vertically: scroll only if the row is not fully visible, then place it 20%
		// down from the top.
		if (y < vv || (y + ROW_HEIGHT > vv+vh)) {
			zoomView.getVerticalBar().setValue(Math.max(0, (int)(y-vh*.2)));
			model.viewportChanged();
		}
		model.setSelection(hit);
		// Point at the node's left edge just below its row, converted with the scroll values read
		// before any scrolling above.
		Point p = new Point(x2-hv, y-vv+ROW_HEIGHT);
		model.showNodeDetails(interior, p);
		model.selectionChanged();
	}

	@Override
	public void refresh() {
		getZoomView().refreshLayout();
	}

	private float zoomInAt(int x) {
		// Maps a viewport x to a fraction of the usable width, counting horizontal scroll; scroll
		// 0 and x=510 with width 1000 give (0+510-10)/1000 = 0.5.
		return (1.0f*(getZoomView().getHorizontalValue()+x-PADDING))/(getUsableWidth());
	}

	private int getUsableWidth() {
		return getViewWidth()-2*PADDING;
	}

	private int getEntryY(Hit<F> hit) {
		// Top of the row in viewport coordinates: padding plus row offset, minus vertical scroll.
		return PADDING+hit.row*ROW_HEIGHT-getZoomView().getVerticalOffset();
	}

	@Override
	public void paint(CachedView view, Graphics2D g2d) {
		// After this shift, node x starts at 0 and row r starts at r*ROW_HEIGHT, the same
		// coordinates paintNode and getNodeBounds use.
		g2d.translate(PADDING, TOP_PADDING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle rect = getVisibleRect(g2d);
		List<?> g = model.getEntries();
		// With no entries nothing is painted, not even the background.
		if (g == null || g.isEmpty()) {
			return;
		}
		// For example, rect.y=40 and height 100 give rows 2 through 8, clamped to the last entry.
		int rowStart = Math.max(0, rect.y / ROW_HEIGHT);
		int rowEnd = Math.min(g.size()-1, (rect.y+rect.height)/ROW_HEIGHT);

		Hit<F> hit = model.getSelection();
		// When the selected row is visible and the widened highlight overlaps the clip, the
		// rectangle grows horizontally so the fade margins are repainted too.
		boolean selectedRow = hit != null && hit.row >= rowStart && hit.row <= rowEnd;
		if (selectedRow) {
			int width = getUsableWidth();
			FlameGraphNode top = model.getRoot();
			float nodeStart = hit.node.getRelativeStart(top);
			float start = width*nodeStart-HIGHLIGHT_MARGIN;
			float nodeEnd = (nodeStart+hit.node.getRelativeWidth(top));
			float end = width*nodeEnd+HIGHLIGHT_MARGIN;
			if (start < rect.getX()+rect.getWidth() && rect.getX() < end) {
				rect.add(new Point((int)start, rect.y));
				rect.add(new Point((int)end, rect.y));
			}
		}

		Color before = g2d.getColor();
		g2d.setColor(SwingUtils.getControlBackgroundColor());
		g2d.fill(rect);
		g2d.setColor(before);

		for (int i = rowStart ; i <= rowEnd ; i++) {
			// Each row draws on its own Graphics copy, so font, clip and paint changes stay inside
			// that row.
			paintRow(i, rect, (Graphics2D) g2d.create());
		}
	}

	private Rectangle getVisibleRect(Graphics2D g2d) {
		// CachedView can pass the clip through this hint; without it the graphics clip bounds are
		// used.
		Rectangle rect = (Rectangle)g2d.getRenderingHint(CachedView.CLIP_HINT);
		if (rect != null) {
			// Map the clip hint into the current transform's coordinates.
			AffineTransform t = g2d.getTransform();
			// With translation 10 and scale 1, a hint x of 100 becomes 90; width and height are
			// kept.
			rect = new Rectangle((int)(rect.getX()-t.getTranslateX()/t.getScaleX()), (int)(rect.getY()-t.getTranslateY()/t.getScaleY()), (int)rect.getWidth(), (int)rect.getHeight());
		} else {
			rect = g2d.getClipBounds();
		}
		return rect;
	}

	public Rectangle2D.Float getNodeBounds(int row, F node) {
		int y = row*ROW_HEIGHT;
		Rectangle2D.Float boundsCache = new Rectangle2D.Float();
		// A null Graphics makes paintNode skip visibility culling and drawing and only fill the
		// rectangle; last=-1 keeps the one-pixel skip test from firing for x at or above 0.
		paintNode(node, y, boundsCache, getUsableWidth(), 0, 0, 0, null, -1);
		return boundsCache;
	}

	private void paintRow(int row, Rectangle rect, Graphics2D g2d) {
		applyFont(g2d);

		// Text sits descent plus one pixel above the row's bottom edge.
		int baseline = g2d.getFontMetrics().getDescent()+1;
		int usableWidth = getUsableWidth();
		int y = row*ROW_HEIGHT;

		Rectangle2D.Float b = new Rectangle2D.Float();
		FlameGraphEntry<F> entry = model.getEntry(row);
		// last holds the x pixel of the previous one-pixel node, so a run of tiny nodes on the
		// same pixel is painted once.
		int last = -1;
		// The visible span as fractions of the usable width, the same units as node start and
		// width.
		double visibleStart = rect.x*1.0/usableWidth;
		double visibleWidth = rect.width*1.0/usableWidth;
		// Nodes with a border color are painted after all others
		List<F> deferred = null;
		for (F node : entry.getNodes()) {
			// Painting these last puts their fill and outline above every other node in the row.
			if (model.getBorderColor(node) != null) {
				if (deferred == null) {
					deferred = new ArrayList<>();
				}
				deferred.add(node);
				continue;
			}
			last = paintNode(node, y, b, usableWidth, baseline, visibleStart, visibleWidth, g2d, last);
		}
		if (deferred != null) {
			for (F node : deferred) {
				last = paintNode(node, y, b, usableWidth, baseline, visibleStart, visibleWidth, g2d, last);
			}
		}

		Hit<F> hit = model.getSelection();
		if (hit != null && hit.row == row) {
			Rectangle2D.Double rectangle2D = new Rectangle2D.Double(0, y, usableWidth, ROW_HEIGHT);
			F interior = hit.node;
			FlameGraphNode root = model.getRoot();
			float before = interior.getRelativeStart(root);
			// The width is kept at least 1e-6 (less only near the right end) so the gradient stops
			// do not coincide for a zero-width node. With width 1000, before 0.2 and width 0.1,
			// the stops are 0.17, 0.201, 0.299 and 0.33.
			float nodeWidth = Math.max(Math.min(1e-6f, 1.0f-before), interior.getRelativeWidth(root));
			float inset = 0.01f*nodeWidth;
			float after = before+nodeWidth;
			float fade = HIGHLIGHT_MARGIN*1.0f/getUsableWidth();
			float fadeBefore = Math.max(0, before-fade);
			float fadeAfter = Math.min(1, after+fade);
			float[] gradientStops = {fadeBefore, before+inset, after-inset, fadeAfter};
			if (fadeBefore < visibleStart+visibleWidth && fadeAfter > visibleStart) {
				LinearGradientPaint paint = new LinearGradientPaint(0, 0, usableWidth, 0, gradientStops, GRADIENT_COLORS);
				g2d.setPaint(paint);
				g2d.fill(rectangle2D);
				// Repainting the node over the gradient keeps its own fill and label, so the
				// highlight shows only in the fade margins and gaps.
				paintNode(interior, y, b, usableWidth, baseline, visibleStart, visibleWidth, g2d, last);
			}
		}
	}

	/**
	 * Returns 0 when culled, last when skipped as a repeated one-pixel node, the pixel x for a
	 * one-pixel node, and -1 otherwise; paintRow passes that value back as last.
	 */
	protected int paintNode(F node, int y, Rectangle2D.Float b, int usableWidth, int baseline, double visibleStart, double visibleWidth, Graphics2D g2d, int last) {
		FlameGraphNode root = model.getRoot();
		float nodeStart = node.getRelativeStart(root);
		float nodeWidth = node.getRelativeWidth(root);
		// Culling runs only when drawing; getNodeBounds passes null to get bounds for any node.
		if (g2d != null && (nodeStart > visibleStart+visibleWidth || visibleStart > nodeStart+nodeWidth)) {
			return 0;
		}
		// Width loses the gap but never drops below 1; relative width 0.001 at 1000 pixels gives
		// max(1, -1) = 1.
		float w = Math.max(1, nodeWidth*usableWidth-GAP);
		float x = nodeStart*usableWidth;
		b.setRect(x, y, w, ROW_HEIGHT-GAP/2);
		// Skip one-pixel nodes at the same position as the previous one
		if (w == 1 && ((int)x) == last) {
			return last;
		}
		if (g2d != null) {
			Color fill = model.getFillColor(node);
			g2d.setColor(fill);
			g2d.fill(b);
			Shape oldClip = g2d.getClip();
			// Clipping to the node box cuts its label at the node edge; labels are drawn only when
			// the node is wider than 10 pixels.
			g2d.setClip(b);
			if (w > 10){
				g2d.setColor(model.getTextColor(fill));
				g2d.drawString(node.getLabel(), x+GAP, y+ROW_HEIGHT-baseline);
			}
			g2d.setClip(oldClip);
			Color line = model.getBorderColor(node);
			if (line != null) {
				g2d.setColor(line);
				// The outline is drawn inset by half a gap on each side; b is shared, and setRect
				// resets it for the next node.
				b.width -= GAP;
				b.height -= GAP;
				b.x += GAP/2;
				b.y += GAP/2;
				g2d.draw(b);
			}
		}
		return w == 1 ? (int)x : -1;
	}

	private void applyFont(Graphics2D g2d) {
		// Sets plain 12 pt only when the size differs; a 12 pt font of another style is kept.
		int size = 12;
		Font f = g2d.getFont();
		if (f.getSize() != size) {
			g2d.setFont(f.deriveFont(Font.PLAIN, size));
		}
	}

	@Override
	protected void setMousePoint(Point mousePoint) {
		super.setMousePoint(mousePoint);
		model.setHoverPoint(mousePoint);
	}
	/**
	 * Subclasses can return false to leave out the previous-root and reset-root buttons.
	 */
	protected boolean hasToolbarButtons() {
		return true;
	}

	@Override
	protected void addButtons(Box buttons) {
		if (hasToolbarButtons()) {
			JButton previousRoot = model.getPreviousRootAction().createButton(false);
			buttons.add(previousRoot);
			buttons.add(model.getResetRootAction().createButton(false));
			buttons.add(SwingUtils.bindState(Box.createHorizontalStrut(5), previousRoot));
		}
		buttons.add(model.getColorizeAction().createButton(false));
		buttons.add(Box.createHorizontalStrut(5));
		// Zoom buttons are added only when zooming is allowed.
		if (isZoomAllowed()) {
			buttons.add(getFitButton());
			buttons.add(SwingUtils.bindState(Box.createHorizontalStrut(5), getFitButton()));
			buttons.add(getZoomInButton());
			buttons.add(getZoomOutButton());
		}
	}

}
