/*
 * Provides a Swing panel whose content width is derived from a base size and a zoom scale, and
 * keeps a ZoomViewport, zoom actions, buttons and menu in step with that scale. Subclasses supply
 * the fit size, initial exponent and fit-mode flag, and must call initState before
 * setUpComponents, because the viewport buttons are built from the actions that initState creates.
 * A zoom request flows through zoomAt or tryZoom into setZoomLevel, refreshZoom and updateSize,
 * then moves the horizontal scroll bar so the content under the anchor stays put. Mouse wheel with
 * Ctrl and pinch gestures feed the same path.
 */
package com.welneria.framework.gui.zoom;

import com.welneria.framework.gui.ButtonLayouts;
import com.welneria.framework.gui.ColorIcon;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LocalizedMenu;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.ScrollableView;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.zoom2.ZoomFitAction;
import com.welneria.framework.gui.zoom2.ZoomInAction;
import com.welneria.framework.gui.zoom2.ZoomOutAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * A panel with zoom support, scaled coordinate conversion, mouse wheel and pinch zoom, and zoom buttons.
 */
abstract public class ZoomablePanel extends JPanel implements ScrollableView, Zoomable {
	/**
	 * Upper bound for the zoomed width; computeZoomedSize raises the minimum zoom level so the
	 * width never exceeds it.
	 */
	private static final int MAX_DIMENSION = 2147483;
	private static final float ZOOM_STEP = 1 / 3f;
	/**
	 * Each level multiplies the scale by ten to the power of one third, so three levels give
	 * exactly a factor of ten.
	 */
	private static final double ZOOM_BASE = Math.pow(10, ZOOM_STEP);
	/**
	 * A pinch must change the accumulated factor by more than 20 percent before one zoom step
	 * fires.
	 */
	private static final double MIN_ZOOM_DELTA = 0.2;
	public static final String ZOOMABLE_CONTENT_NAME = "zoomableContent";
	private ZoomInAction zoomOutAction;
	private ZoomOutAction zoomInAction;
	private ZoomFitAction zoomResetAction;
	private ZoomViewport viewport;
	private Timer updateTimer;
	private int contentHeight;
	private int zoomedWidth;
	private int baseSize;
	private double baseScale;
	private double scale;
	/**
	 * Zoom level relative to baseScale; scale is always baseScale times ZOOM_BASE to this power,
	 * except in fit mode where setBaseSize sets scale directly.
	 */
	private int zoomLevel = 0;
	/**
	 * Lowest allowed level, raised by computeZoomedSize; the minimum int value means no limit is
	 * known yet.
	 */
	private int minZoomLevel = Integer.MIN_VALUE;
	private JButton fitButton, zoomInButton, zoomLevelButton;
	private Point mousePosition = null;
	/**
	 * busy marks work running inside withBusy; adjusting stops zoomAt from re-entering itself.
	 */
	private boolean busy, adjusting;

	abstract public boolean isFitMode();

	abstract public void setFitMode(boolean value);

	abstract protected int getFitSize();

	abstract protected int getInitialExponent();

	abstract protected boolean isZoomEnabled();

	protected void initState() {
		// Non-repeating 100 ms timer, so scheduleUpdate refreshes the viewport once, later, on the
		// event thread.
		updateTimer = new Timer(100, event -> SwingUtilities.invokeLater(() -> viewport.refresh()));
		updateTimer.setRepeats(false);
		// The scale is set before the base size so that setBaseSize can fall back to baseScale.
		initScale();
		baseSize = getFitSize();

		ZoomablePanel target = getZoomTarget();
		zoomOutAction = new ZoomInAction(target);
		zoomInAction = new ZoomOutAction(target);
		zoomResetAction = new ZoomFitAction(target);
		setName(ZOOMABLE_CONTENT_NAME);
	}

	protected ZoomablePanel getZoomTarget() {
		return this;
	}

	/**
	 * Order matters: the viewport must exist before it is laid out and before listeners are
	 * attached to its canvas.
	 */
	protected void setUpComponents() {
		createViewport();
		setupLayout();
		addResizeListener();
	}

	protected void initScale() {
		baseScale = Math.pow(10, getInitialExponent());
		scale = baseScale;
	}

	public ZoomInAction getZoomOutAction() {
		return zoomOutAction;
	}

	public ZoomOutAction getZoomInAction() {
		return zoomInAction;
	}

	public ZoomFitAction getZoomResetAction() {
		return zoomResetAction;
	}

	public int getMargin() {
		return 0;
	}

	public ZoomViewport getViewport() {
		return viewport;
	}

	public void scheduleUpdate() {
		updateTimer.start();
	}

	public void runBusy(Runnable task) {
		withBusy(() -> {
			task.run();
			return null;
		});
	}

	public <V> V withBusy(Supplier<V> supplier) {
		busy = true;
		try {
			return supplier.get();
		} finally {
			busy = false;
		}
	}

	/**
	 * Captures the viewport as an image while the panel is marked busy.
	 */
	public BufferedImage captureImage() {
		return withBusy(() -> viewport.createImage());
	}

	public boolean isBusy() {
		return busy;
	}

	public int getBaseSize() {
		return baseSize;
	}

	/**
	 * Sizes below getMinBaseSize are ignored, though the reset action is still refreshed. In fit
	 * mode the scale is content units per available pixel: baseSize 5000 on a 500 pixel view with
	 * no margin or padding gives scale 10, so the zoomed width equals the view width.
	 */
	public void setBaseSize(int baseSize) {
		if (baseSize >= getMinBaseSize()) {
			this.baseSize = baseSize;
			int viewWidth = GuiUtils.unscaleInt(getViewportWidth());
			if (isFitMode()) {
				zoomedWidth = viewWidth;
				if (baseSize > 0 && viewWidth > 2 * getMargin())
					scale = 1D * baseSize / (zoomedWidth - 2 * getMargin() - getPadding());
				else
					scale = baseScale; // set initial to avoid ZERO_DIVISION_ERROR
			}
			updateSize();
			viewport.updateView();
		}
		zoomResetAction.refresh();
	}

	protected int getMinBaseSize() {
		return getFitSize();
	}

	protected int getViewportWidth() {
		return viewport.getCanvas().getWidth();
	}

	/**
	 * Extra width excluded from the content width when fitting.
	 */
	protected int getPadding() {
		return 0;
	}

	public void refreshZoom() {
		if (baseSize > 0)
			setBaseSize(baseSize);
	}

	/**
	 * Clearing minZoomLevel lets computeZoomedSize find the cap again for the new fit size.
	 */
	public void resetZoom() {
		minZoomLevel = Integer.MIN_VALUE;
		zoomToLevel(zoomLevel);
		setBaseSize(getFitSize());
		updateSize();
	}

	public double getScale() {
		return scale;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public int getZoomedWidth() {
		return zoomedWidth;
	}

	protected void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}
	
	@Override
	public Dimension getZoomedSize() {
		// Stores widths unscaled; an axis that is not scrollable is reported in screen-scaled
		// pixels instead.
		return new Dimension(isHorizontalScrollable() ? zoomedWidth : GuiUtils.scaleInt(zoomedWidth),
				isVerticalScrollable() ? contentHeight : GuiUtils.scaleInt(contentHeight));
	}

	@Override
	public int getUnitIncrement(int orientation) {
		return GuiUtils.scaleInt(10);
	}

	@Override
	public int getBlockIncrement(int orientation) {
		return GuiUtils.scaleInt(100);
	}

	@Override
	public void setViewSize(int width, int height) {
		// Sizes arrive in scaled pixels and are stored unscaled; non-scrollable axes keep their
		// computed values.
		if (isHorizontalScrollable())
			zoomedWidth = GuiUtils.unscaleInt(width);
		if (isVerticalScrollable())
			contentHeight = GuiUtils.unscaleInt(height);
	}

	@Override
	public boolean isHorizontalScrollable() {
		return isFitMode();
	}

	@Override
	public boolean isVerticalScrollable() {
		return false;
	}

	protected boolean usesAutoFit() {
		return false;
	}

	protected boolean usesSmoothScroll() {
		return false;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public final void zoomToLevel(int level) {
		zoomAt(level, Anchor.LEFT);
	}

	/**
	 * Remembers whether the viewport was anchored to an edge before zooming and re-applies that
	 * anchor afterwards. The adjusting flag makes nested calls, for example from computeZoomedSize
	 * during a zoom, return at once.
	 */
	public final void zoomAt(int level, Anchor anchor) {
		if (adjusting)
			return;
		adjusting = true;
		try {
			boolean hadHorizontal = viewport.isHorizontalAnchored();
			boolean hadVertical = viewport.isVerticalAnchored();
			tryZoom(level, anchor.getPosition(viewport));
			if (hadHorizontal)
				viewport.applyHorizontalAnchor();
			if (hadVertical)
				viewport.applyVerticalAnchor();
		} finally {
			adjusting = false;
		}
	}
	

	/**
	 * Returns false without changes when the level is below minZoomLevel, and true when a subclass
	 * caps the zoom at fit size, which switches to fit mode instead.
	 */
	protected boolean tryZoom(int level, int anchorX) { // anchor: visible anchor location relative to viewport
		if (level < minZoomLevel)
			return false;

		// Content position under the anchor, taken with the old scale so it can be restored after
		// the scale changes.
		int scaledLength = toScaledLength(anchorX);
		boolean changed = zoomLevel != level;
		setZoomLevel(level);

		refreshZoom();
		boolean cappedAtFit = isZoomCapped(anchorX);
		if (cappedAtFit) {
			if (!isFitMode()) {
				setFitMode(true);
				applyFitMode();
			}
			return true;
		}

		refreshAll();

		// adjust scroll position so that the scaled length stays at the same anchor location
		int actual = (int) Math.round(scaledLength / scale + getMargin()); // scale is changed
		int scroll = actual - anchorX;
		viewport.getHorizontalScrollBar().setValue(scroll);

		updateButtons();
		if (changed)
			onZoomChanged();

		return changed;
	}

	protected void setZoomLevel(int level) {
		zoomLevel = level;
		// Example: baseScale 1 and level 3 give scale 10; level -3 gives 0.1.
		scale = baseScale * Math.pow(ZOOM_BASE, level);
	}

	protected boolean isZoomCapped(int anchorX) {
		return false;
	}

	protected void updateButtons() {
		zoomOutAction.setEnabled(isZoomEnabled() && isNotMinZoom());
		zoomInAction.setEnabled(isZoomEnabled() && canZoomIn());
	}

	protected boolean isNotMinZoom() {
		return zoomLevel != minZoomLevel;
	}

	protected boolean canZoomIn() {
		// Zoom in stays possible in fit mode, at negative levels, or while the content is wider
		// than the canvas.
		return isFitMode() || zoomLevel < 0 || (viewport.getCanvas().getWidth() < zoomedWidth);
	}

	public void reapplyZoomLevel() {
		zoomToLevel(zoomLevel);
	}

	public void onZoomChanged() {
		// override this to respond to zoom level changes
	}

	public void refreshViewport() {
		viewport.refresh();
	}

	public void updateSize() {
		computeZoomedSize();
		refreshPointer();
	}

	protected void refreshPointer() {
		refreshViewport();
		setMousePosition(mousePosition);
	}

	public int toScaledLength(int viewCoordinate) { // viewport pixel -> content units
		return (int) (scale * toViewCoordinate(viewCoordinate));
	}

	public int toViewCoordinate(int scaledLength) { // viewport pixel -> unscaled view coordinate
		return GuiUtils.unscaleInt(scaledLength - GuiUtils.scaleInt(getMargin()) + viewport.getScrollOffset());
	}

	public int toContentCoordinate(int zoomX) { // content units -> viewport pixel
		return (int) (GuiUtils.scaleValue(1f * zoomX / scale) - viewport.getScrollOffset() + getMargin());
	}

	/**
	 * Searches the smallest extra level e for which baseSize divided by the new scale fits under
	 * MAX_DIMENSION; a positive e raises minZoomLevel and zooms there. Inside zoomAt the nested
	 * zoomToLevel returns early, so only the limit is raised.
	 */
	protected void computeZoomedSize() {
		// find the level offset that keeps the zoomed width below MAX_DIMENSION
		int e;
		for (e = 0; baseSize / scale / Math.pow(ZOOM_BASE, e) > MAX_DIMENSION; e++);
		if (e > 0) {
			minZoomLevel = zoomLevel + e;
			zoomToLevel(minZoomLevel);
		}

		// Width is the base size in content units divided by units per pixel, plus a margin on
		// each side: 1000 at scale 10 with no margin gives 100.
		zoomedWidth = (int) (baseSize / scale) + 2 * getMargin();
	}

	/**
	 * Fit mode recomputes the scale from the viewport width; otherwise the stored level is
	 * re-applied and the scroll anchor restored after the view updates.
	 */
	public void applyFitMode() {
		boolean fit = isFitMode();
		if (fit) {
			viewport.applyFit();
			refreshZoom();
		} else
			reapplyZoomLevel();
		viewport.updateView();

		if (!fit)
			// applying scroll anchor
			viewport.applyHorizontalAnchor();

		zoomResetAction.refresh();
	}

	public void clearZoomLabel() {
		if (zoomLevelButton != null) {
			zoomLevelButton.setText(null);
			updateButtons();
		}
	}

	/**
	 * Leaving fit mode rounds the current fractional level up, so the first step moves to the next
	 * whole level.
	 */
	public int nextZoomLevel() {
		if (isFitMode()) {
			int level = (int) Math.ceil(computeZoomExponent());
			setFitMode(false);
			return level;
		} else
			return getZoomLevel() + 1;
	}

	public int previousZoomLevel() {
		if (isFitMode()) {
			// Rounds down and never goes below minZoomLevel.
			int level = (int) Math.floor(computeZoomExponent());
			setFitMode(false);
			return Math.max(minZoomLevel, level);
		} else
			return getZoomLevel() - 1;
	}

	private void zoomInAt(int anchor) { // anchor: visible anchor location relative to viewport
		ZoomablePanel target = getZoomTarget();
		// Checks the target's action state so disabled zoom buttons also block wheel and pinch
		// zoom.
		if (target.getZoomInAction().isEnabled())
			target.tryZoom(nextZoomLevel(), anchor);
	}

	private void zoomOutAt(int anchor) { // anchor: visible anchor location relative to viewport
		ZoomablePanel target = getZoomTarget();
		if (target.getZoomOutAction().isEnabled())
			target.tryZoom(previousZoomLevel(), anchor);
	}

	private double computeZoomExponent() {
		// Fractional level for the current scale: scale ten times baseScale gives 3.
		return Math.log10(scale / baseScale) / ZOOM_STEP;
	}

	protected void createViewport() {
		CornerSpec upperCorner = getUpperCorner();
		CornerSpec lowerCorner = getLowerCorner();
		// The first upper corner component is made only when an upper corner exists and is not a
		// fill corner; the anonymous subclass lets overrides of isZoomAllowed on the panel reach
		// the viewport.
		viewport = new ZoomViewport(this, upperCorner, lowerCorner,
				upperCorner == null || upperCorner.isFillCorner() ? null
						: createCornerComponent(1, 2),
				createCornerComponent(1, 4),
				upperCorner == null ? null : createCornerComponent(3, 2),
				createCornerComponent(3, 4), usesSmoothScroll(), usesAutoFit()) {
			@Override
			protected boolean isZoomAllowed() {
				return ZoomablePanel.this.isZoomAllowed();
			}
		};
		fitButton = createButton(zoomOutAction);
		zoomInButton = createButton(zoomInAction);
		zoomLevelButton = createButton(zoomResetAction);
	}

	protected boolean isZoomAllowed() {
		return true;
	}

	protected void setupLayout() {
		setBackground(GuiUtils.getLazyTextColor());
		// One growing column with wrap, so extra components stack above the viewport, which takes
		// the remaining height.
		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
		addExtraComponents();
		add(viewport, "grow, pushy");
		onLayoutComplete();
		updateButtons();
	}

	protected void addExtraComponents() {
	}

	protected void onLayoutComplete() {
	}

	protected void addResizeListener() {
		viewport.addComponentListener(new ComponentAdapter() { // refresh zoom when the panel size changes
			private Dimension lastSize;

			@Override
			public void componentResized(ComponentEvent e) {
				// Compares the panel's own size, not the viewport's, so repeated resize events for
				// an unchanged size do nothing.
				Dimension size = getSize();
				if (!size.equals(lastSize)) {
					ZoomablePanel.this.refreshOnResize();
					lastSize = size;
				}
			}
		});
		attachInputListeners(getViewport().getCanvas());
	}

	public void attachInputListeners(ZoomCanvas canvasInput) {
		canvasInput.addMouseMotionListener(new MouseMotionAdapter() { // preserve mousePosition
			@Override
			public void mouseMoved(MouseEvent evt) {
				setMousePosition(getEventPoint(evt));
			}
		});
		canvasInput.addMouseListener(new MouseAdapter() { // reset mousePosition into outside
			@Override
			public void mouseExited(MouseEvent evt) {
				// Keeps the position when a subclass reports the pointer still inside.
				if (!isPointerInside())
					setMousePosition((Point) null);
			}
		});
		canvasInput.addMouseWheelListener(e -> {
			// Without Ctrl, the event goes to the canvas parent so ordinary scrolling still works.
			if (isZoomable() && (e.getModifiersEx() & MouseWheelEvent.CTRL_DOWN_MASK) != 0) {
				double amount;
				// Unit scrolls report whole units; other scroll types use the precise rotation,
				// and zero does nothing.
				if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
					amount = e.getUnitsToScroll();
				else
					amount = e.getPreciseWheelRotation();
				int mouseX = e.getX();

				if (amount < 0)
					zoomOutAt(mouseX);
				else if (amount > 0)
					zoomInAt(mouseX);
			} else
				canvasInput.getParent().dispatchEvent(e);
		});
		GestureSupport.addMagnifyListener(canvasInput, new GestureSupport.MagnifyListener() {
			double pinchScale = 1;

			@Override
			public void magnify(double amount) {
				// Pinch zoom needs a known pointer position as its anchor.
				if (mousePosition == null || !isZoomable())
					return;
				// The factor accumulates across events: amounts 0.1 and 0.1 give 1.21, which
				// passes 1.2 and triggers zoomOutAt, then resets to 1.
				pinchScale *= (1 + amount);
				if (pinchScale > 1 + MIN_ZOOM_DELTA) {
					zoomOutAt(mousePosition.x);
					pinchScale = 1;
				} else if (pinchScale < 1 - MIN_ZOOM_DELTA) {
					zoomInAt(mousePosition.x);
					pinchScale = 1;
				}
			}
		});
	}

	protected Point getEventPoint(MouseEvent evt) {
		return evt.getPoint();
	}

	protected JButton getFitButton() {
		return fitButton;
	}

	protected JButton getZoomInButton() {
		return zoomInButton;
	}

	protected JButton getZoomLevelButton() {
		return zoomLevelButton;
	}

	protected boolean isPointerInside() {
		return false;
	}

	/**
	 * Override to supply the upper corner.
	 */
	protected CornerSpec getUpperCorner() {
		return null;
	}

	/**
	 * Override to supply the lower corner.
	 */
	protected CornerSpec getLowerCorner() {
		return null;
	}

	protected JComponent createCornerComponent(int region, int direction) {
		return null;
	}

	/**
	 * Creates a normalized button for the given action.
	 * 
	 * @param action toolbar action
	 * @return button instance
	 */
	protected JButton createButton(ToolbarAction action) {
		return ButtonLayouts.normalizeButton(action.createButton(false));
	}

	/**
	 * Creates a normalized toggle button for the given action.
	 * 
	 * @param action toolbar action
	 * @return toggle button instance
	 */
	protected JToggleButton createToggleButton(ToolbarAction action) {
		return ButtonLayouts.normalizeToggleButton(action.toSyncedToggleButton());
	}

	/**
	 * Leading glue pushes the buttons to the right edge.
	 */
	protected Box createButtonBar() {
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		addButtons(box);
		return box;
	}

	protected void addButtons(Box box) {
		// Adds the buttons only when zoomable, with a 5 pixel gap before the level button.
		if (isZoomable()) {
			box.add(fitButton);
			box.add(zoomInButton);
			box.add(Box.createHorizontalStrut(5));
			box.add(zoomLevelButton);
		}
	}

	protected void refreshAll() {
		updateSize();
		// Fit mode must recompute the scale after the size changes; re-setting the mouse position
		// lets overrides of setMousePosition update for the new scale.
		if (isFitMode())
			refreshZoom();
		if (mousePosition != null)
			setMousePosition(mousePosition);
	}

	protected void setMousePosition(Point position) {
		mousePosition = position;
	}

	/**
	 * Buttons update first, then the level is re-applied so width and scroll match the new
	 * viewport size.
	 */
	public void refreshOnResize() {
		updateButtons();
		reapplyZoomLevel();
	}

	public void addZoomMenu(MenuBuilder builder) {
		if (isZoomable()) {
			// The three zoom actions go into one submenu, followed by a separator, at normal
			// priority.
			JMenu zoomMenu = new LocalizedMenu(Messages.getString("zoom.menu")); //$NON-NLS-1$
			zoomMenu.setIcon(GuiUtils.BLANK_ICON);
			zoomMenu.add(zoomOutAction.toMenuItem());
			zoomMenu.add(zoomInAction.toMenuItem());
			zoomMenu.add(zoomResetAction.toMenuItem());
			builder.addItem(zoomMenu, MenuBuilder.PRIORITY_NORMAL);
			builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		}
	}

	public boolean isZoomable() {
		return true;
	}

	public void onShown() {
	}

	protected void writeLabelHtml(String label, Color color, PrintWriter writer, File infDir) {
		// Writes a color swatch with a black border, then the label, then two non-breaking spaces
		// as spacing.
		ColorIcon colorIcon = new ColorIcon(color, Color.BLACK);
		colorIcon.writeHtml(writer, infDir);
		writer.print(label);
		writer.print("&nbsp;&nbsp;");
	}
	
	@Override
	public Dimension calculateSize(Graphics2D g2d) {
		// Delegates to the viewport, which holds the rendered canvas and corners.
		return getViewport().calculateSize(g2d);
	}
}
