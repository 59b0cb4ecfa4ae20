/*
 * Lays out a 3x3 MigLayout grid: the content viewport in the middle, an optional row header on the
 * left, an optional column header on top, the vertical bar on the right, the horizontal bar at the
 * bottom and four optional corners. updateScrollBars sets each bar's range from the Paintable's
 * view size against the viewport size, and it runs on viewport resize or show, from
 * resetScrollBars and from refreshLayout. A change in either bar model repaints all views and
 * notifies ScrollListener observers unless suppressNextChange was called just before.
 * Scroll-to-end requests made before the panel is first shown are kept as pending flags and
 * applied by a later updateScrollBars. paintTo, createSnapshot and captureImage render the panel
 * into images.
 */
package com.welneria.framework.gui.scroll;

import com.welneria.framework.gui.HiDpiImage;
import com.install4j.api.Util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ScrollPanel extends JComponent implements SwingConstants {
	public static final String VERTICAL_SCROLLBAR_NAME = "verticalScrollbar";
	public static final String HORIZONTAL_SCROLLBAR_NAME = "horizontalScrollbar";
	/**
	 * createSnapshot returns null when the content width exceeds this.
	 */
	private static final int MAX_SCROLL_EXTENT = 10000;
	
	/**
	 * Set by the first updateScrollBars call made while showing; until then scroll-to-end requests
	 * are only recorded.
	 */
	private boolean initialized = false;
	private Paintable scrollPolicy;
	private ScrollViewport viewport;
	private AxisSizer rowHeader;
	private ReverseAxisSizer columnHeader;
	
	private boolean horizontalScrollEnabled;
	private boolean verticalScrollEnabled;
	
	/**
	 * Pending scroll-to-end requests, honored and cleared by updateScrollBars once the panel is
	 * showing.
	 */
	private boolean horizontalScrollPending;
	private boolean verticalScrollPending;
	
	/**
	 * Ordinals 0 to 2 are used directly as MigLayout column and row indices.
	 */
	private enum CellColumn { LEFT, CENTER, RIGHT };
	private enum CellRow { TOP, CENTER, BOTTOM };
	
	private ScrollAnchor scrollAlignment = ScrollAnchor.TOP;
	
	private JComponent cornerNorthWest;
	private JComponent cornerNorthEast;
	private JComponent cornerSouthWest;
	private JComponent cornerSouthEast;
	private JScrollBar verticalBar;
	private JScrollBar horizontalBar;
	
	private ScrollChangeListener changeListener;
	/**
	 * One-shot flag: the next bar change event skips repaint and observer notification.
	 */
	private boolean suppressChange;
	/**
	 * HashSets, so adding a listener twice has no effect and calls happen in no set order.
	 */
	private Set<ScrollListener> scrollObservers = new HashSet<ScrollListener>();
	private Set<ScrollListener2> scrollListeners = new HashSet<ScrollListener2>();
	
	public ScrollPanel(Paintable scrollPolicy, PreferredSizeSource rowHeaderSource, PreferredSizeSource columnHeaderSource, 
			JComponent cornerNorthWest, JComponent cornerNorthEast, JComponent cornerSouthWest, JComponent cornerSouthEast, 
			boolean horizontalScrollEnabled, boolean verticalScrollEnabled) { 
		this.scrollPolicy = scrollPolicy;
		// The viewport and headers must exist before initScrollBars and layoutComponents, which
		// read their sizes and add them; listeners are installed last. Tooltips are registered
		// only for sources that implement ToolTipProvider.
		this.viewport = new ScrollViewport(scrollPolicy, this);
		registerTooltip(scrollPolicy, viewport);
		
		if (rowHeaderSource != null) {
			this.rowHeader = new AxisSizer(rowHeaderSource, this);
			registerTooltip(rowHeaderSource, rowHeader);
		}
		
		if (columnHeaderSource != null) {
			this.columnHeader = new ReverseAxisSizer(columnHeaderSource, this);
			registerTooltip(columnHeaderSource, columnHeader);
		}
		
		this.cornerNorthWest = cornerNorthWest;
		this.cornerNorthEast = cornerNorthEast;
		this.cornerSouthWest = cornerSouthWest;
		this.cornerSouthEast = cornerSouthEast;
		
		this.horizontalScrollEnabled = horizontalScrollEnabled;
		this.verticalScrollEnabled = verticalScrollEnabled;
		
		initScrollBars();
		layoutComponents();
		installListeners();
	}
	
	public void setScrollAlignment(ScrollAnchor scrollAlignment) {
		this.scrollAlignment = scrollAlignment;
	}
	
	public void addScrollObserver(ScrollListener scrollObserver) {
		scrollObservers.add(scrollObserver);
	}
	
	public void removeScrollObserver(ScrollListener scrollObserver) {
		scrollObservers.remove(scrollObserver);
	}
	
	public void addScrollListener(ScrollListener2 scrollListener) {
		scrollListeners.add(scrollListener);
	}
	
	public void removeScrollListener(ScrollListener2 scrollListener) {
		scrollListeners.remove(scrollListener);
	}
	
	/**
	 * Called by UIManager when UI is changed
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		// Re-evaluates the bars and redraws the view caches for the new look and feel.
		refreshLayout();
	}
	
	/**
	 * Updates the scroll bars and rebuilds the cached images of the child views
	 */
	public void refreshLayout() {
		updateScrollBars();
		
		viewport.refreshCache();
		
		if (rowHeader != null)
			rowHeader.refreshCache();
		
		if (columnHeader != null)
			columnHeader.refreshCache();
	}
	
	public int getHorizontalValue() {
		return horizontalBar.getValue();
	}
	
	public int getVerticalValue() {
		return verticalBar.getValue();
	}
	
	public int getVerticalOffset() {
		// Example: bar value 120 and alignment offset 40 give 80.
		return verticalBar.getValue() - getAlignmentOffset();
	}
	
	/**
	 * Uses the height of the whole panel, not of the viewport, with the model's view height.
	 */
	public int getAlignmentOffset() {
		Dimension viewSize = viewport.getModel().getViewSize();
		return scrollAlignment.getOffset(viewSize.height, getHeight());
	}

	public JScrollBar getVerticalBar() {
		return verticalBar;
	}
	
	public JScrollBar getHorizontalBar() {
		return horizontalBar;
	}
	
	public void scrollByUnits(JScrollBar bar, int direction, int multiplier) {
		// Example: direction -1, multiplier 3 and unit increment 16 give -48; the bar model clamps
		// the result to its range.
		int increment = bar.getUnitIncrement(direction);
		int delta = direction * multiplier * increment;
		
		bar.setValue(bar.getValue() + delta);
	}
	
	public void scrollByBlocks(JScrollBar bar, int direction) {
		int delta = direction * bar.getBlockIncrement(direction);
		bar.setValue(bar.getValue() + delta);
	}
	
	/**
	 * False when scrolling on that axis is disabled or the bar is hidden.
	 */
	public boolean isHorizontalAtEnd() {
		return horizontalScrollEnabled && isBarAtEnd(horizontalBar);
	}
	
	public boolean isVerticalAtEnd() {
		return verticalScrollEnabled && isBarAtEnd(verticalBar);
	}
	
	private boolean isBarAtEnd(JScrollBar bar) {
		// Example: value 700, visible amount 300 and maximum 1000 count as at the end.
		return bar.isVisible() && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum();
	}
	
	@Override
	public Dimension getMinimumSize() {
		return new Dimension(100, 100);
	}
		
	/**
	 * The argument is passed on unchanged as the listener's delta.
	 */
	void notifyScrollListeners(double zoom) {
		if (scrollListeners.isEmpty())
			return;
		
		for (ScrollListener2 scrollListener : scrollListeners)
			scrollListener.onScroll(this, zoom);
	}
	
	private void initScrollBars() {
		verticalBar = new JScrollBar(SwingConstants.VERTICAL);
		verticalBar.setName(VERTICAL_SCROLLBAR_NAME);
		horizontalBar = new JScrollBar(SwingConstants.HORIZONTAL);
		horizontalBar.setName(HORIZONTAL_SCROLLBAR_NAME);
		
		resetScrollBars();
	}
	
	public void updateScrollBars() {
		Dimension viewSize = scrollPolicy.getViewSize();
		int contentHeight = viewSize.height;
		int contentWidth = viewSize.width;
		
		int viewportHeight = viewport.getHeight();
		int viewportWidth = viewport.getWidth();
		
		// Skipped while the viewport has no size yet or the content size is negative.
		if (contentHeight < 0 || contentWidth < 0 || viewportHeight <= 0 || viewportWidth <= 0)
			return;
		
		// An axis that fits its content is left untouched here; resetScrollBars hides and zeroes
		// it.
		if (!scrollPolicy.isFitHeight())
			updateScrollBar(verticalBar, contentHeight, viewportHeight, verticalScrollEnabled, verticalScrollPending);
		
		if (!scrollPolicy.isFitWidth())
			updateScrollBar(horizontalBar, contentWidth, viewportWidth, horizontalScrollEnabled, horizontalScrollPending);
		
		verticalBar.setUnitIncrement(scrollPolicy.getUnitIncrement(VERTICAL));
		verticalBar.setBlockIncrement(scrollPolicy.getBlockIncrement(VERTICAL));
		
		horizontalBar.setUnitIncrement(scrollPolicy.getUnitIncrement(HORIZONTAL));
		horizontalBar.setBlockIncrement(scrollPolicy.getBlockIncrement(HORIZONTAL));
		
		// Pending flags are cleared only while showing, so a request made earlier survives until a
		// call made while showing.
		if (isShowing()) {
			initialized = true;
			verticalScrollPending = false;
			horizontalScrollPending = false;
		}
	}
	
	private void notifyScrollObservers() {
		if (scrollObservers.isEmpty())
			return;
		
		for (ScrollListener scrollObserver : scrollObservers)
			scrollObserver.scrolled(this);
	}

	private void updateScrollBar(JScrollBar scrollBar, int maximum, int viewableExtent, boolean scrollEnabled, boolean scrollToEnd) {
		// A pending request forces the end; otherwise a bar already at the end, within one unit,
		// stays there as content grows. Example: value 700, extent 300, max 1000 is at the end,
		// and if content grows to 1200 the new value is 900.
		boolean atTheEnd = scrollToEnd || (scrollEnabled && scrollBar.getValue() + scrollBar.getVisibleAmount() >= scrollBar.getMaximum() - 1);

		// The bar shows only when the content exceeds the viewport; a hidden bar is reset to 0.
		boolean visible = viewableExtent < maximum;
		setScrollBarVisible(scrollBar, visible);
		
		int newValue = !visible ? 0 : atTheEnd ? maximum - viewableExtent : scrollBar.getValue();
		scrollBar.getModel().setRangeProperties(newValue, viewableExtent, 0, maximum, false);
	}
	
	private void setScrollBarVisible(JScrollBar scrollBar, boolean visible) {
		// Returns early when nothing changes, so the corners are touched only on a real change.
		if (scrollBar.isVisible() == visible)
			return;
		
		scrollBar.setVisible(visible);
		
		// If the horizontal or vertical scrollbar have become visible or hidden, show or hide the corner pieces too.
		if (scrollBar == horizontalBar) {
			setComponentVisible(cornerSouthWest, visible);
			// The south-east corner is shown only when both bars are visible; the horizontal bar
			// drives south-west and the vertical bar north-east.
			setComponentVisible(cornerSouthEast, visible && verticalBar.isVisible());
		} else if (scrollBar == verticalBar) {
			setComponentVisible(cornerNorthEast, visible);
			setComponentVisible(cornerSouthEast, visible && horizontalBar.isVisible());
		}
	}
	
	private void setComponentVisible(JComponent component, boolean visible) {
		if (component == null)
			return;
		
		component.setVisible(visible);
	}

	private void layoutComponents() {
		// The outer columns and rows do not shrink and the center grows; hidemode 2 gives hidden
		// components zero size.
		setLayout(new MigLayout("insets 0, gap 0, hidemode 2", "[shrink 0, fill][grow, fill][shrink 0, fill]", "[shrink 0, fill][grow, fill][shrink 0, fill]"));
		
		if (cornerNorthWest != null)
			addToLayout(cornerNorthWest, CellColumn.LEFT, CellRow.TOP);
		
		if (cornerNorthEast != null)
			addToLayout(cornerNorthEast, CellColumn.RIGHT, CellRow.TOP);
		
		if (cornerSouthWest != null)
			addToLayout(cornerSouthWest, CellColumn.LEFT, CellRow.BOTTOM);
		
		if (cornerSouthEast != null)
			addToLayout(cornerSouthEast, CellColumn.RIGHT, CellRow.BOTTOM);
		
		if (rowHeader != null) 
			addToLayoutSpan(rowHeader, CellColumn.LEFT, CellRow.CENTER, cornerNorthWest == null ? 2 : 1);
		
		if (columnHeader != null) 
			addToLayoutSingle(columnHeader, CellColumn.CENTER, CellRow.TOP);
		
		addToLayoutSingle(verticalBar, CellColumn.RIGHT, CellRow.CENTER);
		addToLayoutSingle(horizontalBar, CellColumn.CENTER, CellRow.BOTTOM);
		
		addView(viewport);
		
		// New scroll bars start visible, so these calls hide both bars and, through
		// setScrollBarVisible, their corners.
		setScrollBarVisible(verticalBar, false);
		setScrollBarVisible(horizontalBar, false);
		
		updateUI();
	}
	
	private void installListeners() {
		viewport.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateScrollBars();
			}
			
			@Override
			public void componentShown(ComponentEvent e) {
				updateScrollBars();
			}
		});
		// Focus on the viewport lets the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT key bindings below
		// take effect.
		viewport.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				viewport.requestFocus();
			}
		});
		
		changeListener = new ScrollChangeListener();
		horizontalBar.getModel().addChangeListener(changeListener);
		verticalBar.getModel().addChangeListener(changeListener);
		
		ScrollWheelSupport.install(this);
		
		// Takes the look-and-feel's scroll-pane key bindings, whose action names are matched by
		// createActionMap.
		InputMap inputMap = (InputMap) UIManager.get("ScrollPane.ancestorInputMap");
		setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, inputMap);
		setActionMap(createActionMap());
	}
	
	/**
	 * Shared by both bar models; the flag is cleared after every event, so a suppression covers
	 * one event only.
	 */
	private class ScrollChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (!suppressChange) {
				repaintAll();
				notifyScrollObservers();
			}
			suppressChange = false;
		}
	}
	
	private void addToLayout(JComponent component, CellColumn column, CellRow row) {
		if (component == null)
			return;
		
		add(component, cellConstraint(column, row));
	}
	
	private String cellConstraint(CellColumn column, CellRow row) {
		return cellConstraintSpan(column, row, 1);
	}

	private String cellConstraintSpan(CellColumn column, CellRow row, int span) {
		// The start row is row.ordinal - span + 1; e.g. LEFT, CENTER, span 1 gives "cell 0 1 1 1".
		return "cell " + column.ordinal() + " " + (row.ordinal() - span + 1) + " 1 " + span;
	}
	
	private void addToLayoutSingle(JComponent component, CellColumn column, CellRow row) {
		addToLayoutSpan(component, column, row, 1);
	}
	
	private void addToLayoutSpan(JComponent component, CellColumn column, CellRow row, int span) {
		if (component == null)
			return;
		
		add(component, cellConstraintSpan(column, row, span));
	}
	
	private void addView(CachedView cachedView) {
		// The viewport keeps at least 20x20 pixels.
		add(cachedView, cellConstraint(CellColumn.CENTER, CellRow.CENTER) + ", wmin 20, hmin 20");
	}
	
	private void repaintAll() {
		viewport.repaint();
		
		if (rowHeader != null)
			rowHeader.repaint();
		
		if (columnHeader != null)
			columnHeader.repaint();
	}

	public Point getScrollPosition() {
		return new Point(horizontalBar.getValue(), verticalBar.getValue());
	}
	
	public ScrollViewport getViewport() {
		return viewport;
	}
	
	public AxisSizer getRowHeader() {
		return rowHeader;
	}
	
	public ReverseAxisSizer getColumnHeader() {
		return columnHeader;
	}
	
	public void resetScrollBars() {
		// Axes that fit are hidden and set to 0 before the full update.
		if (scrollPolicy.isFitHeight()) {
			setScrollBarVisible(verticalBar, false);
			verticalBar.setValue(0);
		}
		
		if (scrollPolicy.isFitWidth()) {
			setScrollBarVisible(horizontalBar, false);
			horizontalBar.setValue(0);
		}
		
		updateScrollBars();
	}
	
	public void scrollToEnd() {
		scrollVerticalToEnd();
		scrollHorizontalToEnd();
	}
	
	public void scrollHorizontalToEnd() {
		if (!horizontalScrollEnabled)
			return;
		
		// Before the first showing update, the request is stored and applied by updateScrollBar.
		if (initialized)
			scrollBarToEnd(horizontalBar);
		else
			horizontalScrollPending = true;
	}
	
	public void scrollVerticalToEnd() {
		if (!verticalScrollEnabled)
			return;
		
		if (initialized)
			scrollBarToEnd(verticalBar);
		else
			verticalScrollPending = true;
	}
	
	public void suppressNextChange() {
		suppressChange = true;
	}
	
	public void scrollHorizontalToStart() {
		// setValue fires the change listener; refreshViews also updates each view's target offset
		// straight away.
		horizontalBar.setValue(0);
		refreshViews();
	}
	
	public void scrollVerticalToStart() {
		verticalBar.setValue(0);
		refreshViews();
	}
	
	private void refreshViews() {
		viewport.updateTargetOffset();
		
		if (rowHeader != null)
			rowHeader.updateTargetOffset();
		
		if (columnHeader != null)
			columnHeader.updateTargetOffset();
	}

	private void scrollBarToEnd(JScrollBar bar) {
		if (!bar.isVisible())
			return;
		
		// The bar model clamps this to maximum minus visible amount.
		bar.setValue(bar.getMaximum());
	}
	
	/**
	 * Actions built with true move by a block and those built with false by a unit; Home and End
	 * ignore the flag.
	 */
	private ActionMap createActionMap() {
		ActionMap actionMap = new ActionMap();
		
		// just scroll
		actionMap.put("scrollUp", new ScrollAction(KeyEvent.VK_UP, true));
		actionMap.put("scrollDown", new ScrollAction(KeyEvent.VK_DOWN, true));

		// unit scroll
		actionMap.put("unitScrollUp", new ScrollAction(KeyEvent.VK_UP, false));
		actionMap.put("unitScrollDown", new ScrollAction(KeyEvent.VK_DOWN, false));
		
		// just scroll
		actionMap.put("scrollLeft", new ScrollAction(KeyEvent.VK_LEFT, true));
		actionMap.put("scrollRight", new ScrollAction(KeyEvent.VK_RIGHT, true));
		
		// unit scroll
		actionMap.put("unitScrollRight", new ScrollAction(KeyEvent.VK_RIGHT, false));
		actionMap.put("unitScrollLeft", new ScrollAction(KeyEvent.VK_LEFT, false));
		
		// home/end
		actionMap.put("scrollHome", new ScrollAction(KeyEvent.VK_HOME, false));
		actionMap.put("scrollEnd", new ScrollAction(KeyEvent.VK_END, false));
		
		return actionMap;
	}
	
	public Image captureImage(Rectangle crop) {
		HiDpiImage cache = viewport.getCache();
		if (cache == null)
			return null;

		// On macOS the image is built at scale 1 and drawing is scaled down by 1/s; elsewhere it
		// keeps the cache scale and is returned as a multi-resolution image.
		double scale = Util.isMacOS() ? 1 : cache.getScale();
		HiDpiImage image = new HiDpiImage((int) (crop.width * scale), (int) (crop.height * scale), true, scale);
		Graphics2D gc = image.createGraphics();
		double s= cache.getScale();
		if(Util.isMacOS()) {
			gc.scale(1.0 / s, 1.0 / s);
		}
		// Crop coordinates are turned into cache pixels; e.g. scale 2 and crop (10,20) give
		// translate(-20,-40).
		gc.translate(- crop.x * s, - crop.y * s);
		
		int headerHeight = getColumnHeaderHeight();
		int headerWidth = getRowHeaderWidth();
		
		if (columnHeader != null)
			gc.drawImage(columnHeader.getCache(), (int) (headerWidth * s), 0, null);
		if (rowHeader != null)
			gc.drawImage(rowHeader.getCache(), 0, (int) (headerHeight * s), null);
		
		gc.drawImage(cache, (int) (headerWidth * s), (int) (headerHeight * s), null);
		
		return Util.isMacOS() ? image : image.asMultiResolutionImage();
	}
	
	/**
	 * Return a snapshot of this panel as it would be drawn to the screen
	 */
	public BufferedImage createSnapshot() {
		int width = getContentWidth();
		int height = getContentHeight();
		if (width > MAX_SCROLL_EXTENT)
			return null;
		
		// RGB without alpha, sized to the full content rather than the visible area.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		paintTo((Graphics2D) image.getGraphics());
		return image;
	}
	
	/**
	 * Draw this view to the passed in graphics.
	 * @param g The graphics.
	 * @return Dimensions of this view.
	 */
	public Dimension paintTo(Graphics2D g) {
		int headerHeight = getColumnHeaderHeight();
		int headerWidth = getRowHeaderWidth();
		
		int width = getContentWidth();
		int height = getContentHeight();
		
		int viewportWidth = width - headerWidth;
		int viewportHeight = height - headerHeight;
		
		// The override makes the views report the full content size while painting; it is cleared
		// with null at the end.
		setViewportSize(new Dimension(viewportWidth, viewportHeight));
		
		if (GraphicsEnvironment.isHeadless()) {
			if (cornerNorthWest != null)
				cornerNorthWest.validate();
			
			invalidate();
			validate();
		}
		
		// Color and font come from the on-screen graphics when there is one, otherwise from the
		// component.
		Graphics graphics = getGraphics();
		if (graphics != null) {
			g.setColor(graphics.getColor());
			g.setFont(graphics.getFont());
		} else {
			g.setColor(getForeground());
			g.setFont(getFont());
		}
		
		if (cornerNorthWest != null) {
			// Each part is painted with its own translation and clip, and the transform is
			// restored afterwards.
			AffineTransform oldTransform = g.getTransform();
			g.setClip(0, 0, cornerNorthWest.getWidth(), cornerNorthWest.getHeight());
			cornerNorthWest.paint(g);
			g.setTransform(oldTransform);
		}
		
		if (columnHeader != null) {
			AffineTransform oldTransform = g.getTransform();
			g.translate(headerWidth, 0);
			g.setClip(0, 0, columnHeader.getWidth(), columnHeader.getHeight());
			columnHeader.paintContent(g);
			g.setTransform(oldTransform);
		}

		if (rowHeader != null) {
			AffineTransform oldTransform = g.getTransform();
			g.translate(0, headerHeight);
			g.setClip(0, 0, rowHeader.getWidth(), rowHeader.getHeight());
			rowHeader.paintContent(g);
			g.setTransform(oldTransform);
		}
		
		g.translate(headerWidth, headerHeight);
		g.setClip(0, 0, viewportWidth, viewportHeight);
		viewport.paintContent(g);
		
		// Disposes the caller's graphics, so the caller must not use it afterwards.
		g.dispose();
		
		setViewportSize(null);
		
		return new Dimension(width, height);
	}
	
	private int getContentHeight() {
		// Example: panel 500, visible bar 15, view height 2000, header 20 give max(485, 2020) =
		// 2020.
		return Math.max(getHeight() - getHorizontalBarHeight(), viewport.getModel().getViewSize().height + getColumnHeaderHeight());
	}

	private int getContentWidth() {
		return Math.max(getWidth() - getVerticalBarWidth(), viewport.getModel().getViewSize().width + getRowHeaderWidth());
	}

	private int getHorizontalBarHeight() {
		return horizontalBar.isVisible() ? horizontalBar.getHeight() : 0;
	}

	private int getVerticalBarWidth() {
		return verticalBar.isVisible() ? verticalBar.getWidth() : 0;
	}
	
	private int getColumnHeaderHeight() {
		return columnHeader == null ? 0 : columnHeader.getSize().height;
	}

	private int getRowHeaderWidth() {
		return rowHeader == null ? 0 : rowHeader.getSize().width;
	}
	
	private void setViewportSize(Dimension viewportSize) {
		viewport.setSizeOverride(viewportSize);
			
		if (columnHeader != null) {
			// The column header gets only a width and the row header only a height; the 0 makes
			// CachedView fall back to the real size on that axis.
			Dimension size = viewportSize != null ? new Dimension(viewportSize.width, 0) : null;
			columnHeader.setSizeOverride(size);
		}
			
		if (rowHeader != null) {
			Dimension size = viewportSize != null ? new Dimension(0, viewportSize.height) : null;
			rowHeader.setSizeOverride(size);
		}
	}
	
	private void registerTooltip(Painter painter, CachedView container) {
		if (!(painter instanceof ToolTipProvider))
			return;
		
		ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
		container.setTooltipProvider((ToolTipProvider) painter);
		toolTipManager.registerComponent(container);
	}
	
	private class ScrollAction extends AbstractAction {
		private int keyCode;
		private boolean unitScroll;
		
		public ScrollAction(int keyCode, boolean unitScroll) {
			this.keyCode = keyCode;
			this.unitScroll = unitScroll;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Hidden bars are skipped; End sets the maximum, which the model clamps.
			switch (keyCode) {
			case KeyEvent.VK_END:
				setBarValue(verticalBar, verticalBar.getMaximum());
				setBarValue(horizontalBar, horizontalBar.getMaximum());
				break;
			case KeyEvent.VK_HOME:
				setBarValue(verticalBar, 0);
				setBarValue(horizontalBar, 0);
				break;
			case KeyEvent.VK_LEFT:
				scrollBy(horizontalBar, -1, unitScroll);
				break;
			case KeyEvent.VK_RIGHT:
				scrollBy(horizontalBar, 1, unitScroll);
				break;
			case KeyEvent.VK_UP:
				scrollBy(verticalBar, -1, unitScroll);
				break;
			case KeyEvent.VK_DOWN:
				scrollBy(verticalBar, 1, unitScroll);
				break;
			}
		}
		
		private void scrollBy(JScrollBar scrollBar, int direction, boolean unitScroll) {
			if (!scrollBar.isVisible())
				return;
			
			// A true flag moves by a block, false by one unit.
			if (unitScroll)
				scrollByBlocks(scrollBar, direction);
			else
				scrollByUnits(scrollBar, direction, 1);
		}
		
		private void setBarValue(JScrollBar scrollBar, int value) {
			if (!scrollBar.isVisible())
				return;
			
			scrollBar.setValue(value);
		}
	}
}
