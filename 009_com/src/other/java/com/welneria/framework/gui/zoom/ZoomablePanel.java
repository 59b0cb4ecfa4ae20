/*
 * Abstract Swing panel that shows content in a ZoomCanvas and turns an integer zoom step into a
 * scale of baseScale times 10^(step/3). A subclass calls initialize() first, for the base scale,
 * actions and repaint timer. It then calls build(), which creates the canvas and buttons, lays
 * them out and installs listeners; most other methods use the canvas and need build to have run.
 * Content width is targetSize / scale plus a margin on each side, and in fit mode the scale is
 * derived from the viewport width instead. Ctrl-wheel and magnify gestures call applyZoomAt
 * directly, other step changes go through zoomAt, and both keep the model point at the given x in
 * place by setting the horizontal scroll bar.
 */
package com.welneria.framework.gui.zoom;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.ColorSwatch;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.TitledMenu;
import com.welneria.framework.gui.view.Zoomable;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.zoom.action.FitAction;
import com.welneria.framework.gui.zoom.action.ZoomInAction;
import com.welneria.framework.gui.zoom.action.ZoomOutAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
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

public abstract class ZoomablePanel extends JPanel implements Zoomable, ZoomPolicy {

	/**
	 * Upper bound for targetSize / scale; computeContentSize raises the minimum step until the
	 * content stays within it.
	 */
	private static final int MAX_PIXELS = 2147483;

	private static final float ZOOM_STEP = 1f / 3;
	/**
	 * About 2.154, so three steps multiply the scale by ten: with baseScale 1, step 3 gives 10 and
	 * step -3 gives 0.1.
	 */
	private static final double ZOOM_FACTOR = Math.pow(10d, ZOOM_STEP);
	private static final double EDGE_RATIO = 0.2d;

	public static final String CONTENT_NAME = "zoomableContent";

	private ZoomInAction zoomInAction;
	private ZoomOutAction zoomOutAction;
	private FitAction fitAction;
	private ZoomCanvas canvas;
	private Timer repaintTimer;
	private int contentHeight;
	private int contentWidth;
	private int targetSize;
	private int zoomStep = 0;
	/**
	 * Lowest allowed step; Integer.MIN_VALUE means there is no floor until computeContentSize sets
	 * one.
	 */
	private int minStep = Integer.MIN_VALUE;
	private double baseScale;
	private double scale;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private JButton fitButton;
	private Point mousePoint = null;
	private boolean zooming;
	/**
	 * Re-entry guard for zoomAt, since zooming refreshes content, which can call zoomToStep again.
	 */
	private boolean updating;

	protected abstract int getMinSize();

	protected abstract int getBaseExponent();

	protected abstract boolean isZoomable();

	public abstract boolean isFitting();

	public abstract void setFitting(boolean fitting);

	/**
	 * Sets targetSize directly rather than via setTargetSize because the canvas does not exist
	 * until build(); must run before build, which hands these actions to createButton.
	 */
	protected void initialize() {
		// Single-shot 100 ms timer, so scheduleRepaint defers the canvas refresh instead of
		// refreshing at once.
		repaintTimer = new Timer(100, e -> {
			SwingUtilities.invokeLater(() -> canvas.refresh());
		});
		repaintTimer.setRepeats(false);

		initScale();
		targetSize = getMinSize();

		zoomInAction = new ZoomInAction(this);
		zoomOutAction = new ZoomOutAction(this);
		fitAction = new FitAction(this);

		setName(CONTENT_NAME);
	}

	protected void build() {
		createComponents();
		setupLayout();
		installListeners();
	}

	/**
	 * Set the scale to the base scale.
	 * 
	 * @see #getBaseExponent()
	 */
	protected void initScale() {
		baseScale = Math.pow(10d, getBaseExponent());
		scale = baseScale;
	}

	public ZoomInAction getZoomInAction() {
		return zoomInAction;
	}

	public ZoomOutAction getZoomOutAction() {
		return zoomOutAction;
	}

	public FitAction getFitAction() {
		return fitAction;
	}

	public int getMargin() {
		return 0;
	}

	public ZoomCanvas getCanvas() {
		return canvas;
	}

	public void scheduleRepaint() {
		repaintTimer.start();
	}

	public void runZooming(Runnable runnable) {
		callZooming(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * The zooming flag is set only while the supplier runs and is cleared in finally even if it
	 * throws.
	 */
	public <V> V callZooming(Supplier<V> supplier) {
		zooming = true;

		try {
			return supplier.get();
		} finally {
			zooming = false;
		}
	}

	public BufferedImage snapshot() {
		return callZooming(() -> canvas.renderImage());
	}

	public boolean isZooming() {
		return zooming;
	}

	public int getTargetSize() {
		return targetSize;
	}

	public void setTargetSize(int size) {
		// Sizes below getMinSize are ignored, but the fit action state is still refreshed.
		if (size >= getMinSize()) {
			targetSize = size;

			int width = canvas.getContentView().getWidth();

			if (isFitting()) {
				contentWidth = width;

				if (size > 0 && width > 2 * getMargin()) {
					// In fit mode the size is spread over the usable width, e.g. size 1000, width
					// 520, margin 10 and no padding give 1000 / 500 = 2.
					scale = 1d * size / (contentWidth - 2 * getMargin() - getEdgePadding());
				} else {
					scale = baseScale;
				}
			}

			refreshContent();
			canvas.updateLayout();
		}
		fitAction.updateState();
	}

	protected int getEdgePadding() {
		return 0;
	}

	/**
	 * A target of zero or less leaves nothing to refit.
	 */
	public void refitTarget() {
		if (targetSize > 0)
			setTargetSize(targetSize);
	}

	public void resetZoom() {
		// Clears the floor so that computeContentSize can work out a new one for the current step.
		minStep = Integer.MIN_VALUE;
		zoomToStep(zoomStep);
		setTargetSize(getMinSize());
		refreshContent();
	}

	public double getScale() {
		return scale;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	protected void setContentHeight(int height) {
		contentHeight = height;
	}

	@Override
	public Dimension getContentSize() {
		return new Dimension(contentWidth, contentHeight);
	}

	@Override
	public int getUnitIncrement(int row) {
		return 10;
	}

	@Override
	public int getBlockIncrement(int column) {
		return 100;
	}

	/**
	 * Width follows the viewport only in fit mode; height never does, because tracksViewportHeight
	 * is false.
	 */
	@Override
	public void setViewportSize(int canvasWidth, int canvasHeight) {
		if (tracksViewportWidth())
			contentWidth = canvasWidth;

		if (tracksViewportHeight())
			contentHeight = canvasHeight;
	}

	@Override
	public boolean tracksViewportWidth() {
		return isFitting();
	}

	@Override
	public boolean tracksViewportHeight() {
		return false;
	}

	protected boolean hasCornerBar() {
		return false;
	}

	protected boolean usesSideBars() {
		return false;
	}

	public int getZoomStep() {
		return zoomStep;
	}

	public final void zoomToStep(int step) {
		zoomAt(step, ZoomAnchor.LEFT);
	}

	/**
	 * Remembers whether the canvas was pinned on each axis and re-pins after the scale change;
	 * nested calls made while updating return without effect.
	 */
	public final void zoomAt(int step, ZoomAnchor anchor) {
		if (updating)
			return;
		updating = true;
		try {
			boolean centerH = canvas.isPinnedHorizontally();
			boolean centerV = canvas.isPinnedVertically();
			applyZoomAt(step, anchor.locate(canvas));
			if (centerH)
				canvas.pinHorizontally();
			if (centerV)
				canvas.pinVertically();
		} finally {
			updating = false;
		}
	}

	protected boolean applyZoomAt(int step, int x) {
		if (step < minStep)
			return false;

		// Taken before the step changes, so it holds the position under x at the old scale.
		int scaled = scaleToView(x);

		boolean changed = zoomStep != step;

		applyZoomStep(step);

		refitTarget();

		// When the subclass hook asks for fitting, the method switches to fit mode and returns
		// early, skipping scrolling, button updates and onZoomChanged.
		if (shouldFit(x)) {
			if (!isFitting()) {
				setFitting(true);
				applyFitMode();
			}

			return true;
		}

		refreshAll();

		// Puts the same point back under x: with margin 0, scroll offset 100, x 50 and old scale
		// 2, scaled is 300; at new scale 1 the bar moves to 300 - 50 = 250.
		int scroll = (int) Math.round(scaled / scale + getMargin()) - x;

		canvas.getHorizontalBar().setValue(scroll);

		updateButtons();

		if (changed)
			onZoomChanged();

		return changed;
	}

	protected void applyZoomStep(int step) {
		zoomStep = step;
		scale = baseScale * Math.pow(ZOOM_FACTOR, step);
	}

	protected boolean shouldFit(int x) {
		return false;
	}

	protected void updateButtons() {
		zoomInAction.setEnabled(isZoomable() && canZoomIn());
		zoomOutAction.setEnabled(isZoomable() && canZoomOut());
	}

	protected boolean canZoomIn() {
		return zoomStep != minStep;
	}

	protected boolean canZoomOut() {
		// Zooming out stays possible in fit mode, at negative steps, or while the view is narrower
		// than the content.
		return isFitting() || zoomStep < 0 || canvas.getContentView().getWidth() < contentWidth;
	}

	public void refreshZoom() {
		zoomToStep(zoomStep);
	}

	public void onZoomChanged() {

	}

	public void redraw() {
		canvas.refresh();
	}

	protected void refreshView() {
		redraw();
		setMousePoint(mousePoint);
	}

	public void refreshContent() {
		computeContentSize();
		refreshView();
	}

	protected void computeContentSize() {
		int steps = 0;

		// Counts the steps needed to bring targetSize / scale under MAX_PIXELS; e.g. targetSize
		// 10,000,000 at scale 1 tests about 10M, 4.64M, 2.15M and then 1M, giving 3 steps.
		while (targetSize / scale / Math.pow(ZOOM_FACTOR, steps) > MAX_PIXELS)
			steps++;

		if (steps > 0) {
			minStep = zoomStep + steps;
			// When this is reached from within zoomAt, the updating guard makes this call return
			// at once, leaving only the new floor in place.
			zoomToStep(minStep);
		}

		// Truncates the scaled width, then adds a margin on each side.
		contentWidth = (int) (targetSize / scale) + 2 * getMargin();
	}

	public void applyFitMode() {
		boolean fitting = isFitting();

		if (fitting) {
			canvas.fitWidth();
			refitTarget();
		} else {
			refreshZoom();
		}

		canvas.updateLayout();

		if (!fitting)
			canvas.pinHorizontally();

		fitAction.updateState();
	}

	public void clearFitButtonText() {
		if (fitButton != null) {
			fitButton.setText(null);
			updateButtons();
		}
	}

	public int nextZoomIn() {
		if (isFitting()) {
			// getLogScale gives the fractional step matching the fit scale; e.g. scale 5 with base
			// 1 is about 2.1, so nextZoomIn returns 3 and nextZoomOut returns 2.
			int next = (int) Math.ceil(getLogScale());

			setFitting(false);

			return next;
		} else {
			return getZoomStep() + 1;
		}
	}

	public int nextZoomOut() {
		if (isFitting()) {
			int next = (int) Math.floor(getLogScale());

			setFitting(false);

			// Clamped so that leaving fit mode never goes below the step floor.
			return Math.max(minStep, next);
		} else {
			return getZoomStep() - 1;
		}
	}

	private void zoomInAt(int x) {
		if (zoomOutAction.isEnabled())
			applyZoomAt(nextZoomIn(), x);
	}

	private void zoomOutAt(int x) {
		if (zoomInAction.isEnabled())
			applyZoomAt(nextZoomOut(), x);
	}

	private double getLogScale() {
		return Math.log10(scale / baseScale) / ZOOM_STEP;
	}

	protected void createComponents() {
		CornerBorder corner = createCorner();
		canvas = new ZoomCanvas(
				this,
				corner,
				createBorder(),
				corner == null || corner.isFillCorner() ? null : createScrollPart(1, 2),
				createScrollPart(1, 4),
				corner == null ? null : createScrollPart(3, 2),
				createScrollPart(3, 4),
				usesSideBars(),
				hasCornerBar());

		zoomInButton = createButton(zoomInAction);
		zoomOutButton = createButton(zoomOutAction);
		fitButton = createButton(fitAction);
	}

	protected void setupLayout() {
		setBackground(EdtRunner.getPanelBackground());

		setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));

		setupExtra();

		add(canvas, "grow, pushy");

		afterLayout();

		updateButtons();
	}

	protected void setupExtra() {

	}

	protected void afterLayout() {

	}

	protected void installListeners() {
		canvas.addComponentListener(new ComponentAdapter() {
			private Dimension lastSize;

			@Override
			public void componentResized(ComponentEvent e) {
				Dimension size = getSize();

				// Resets only when the panel size actually changed, so repeated resize events with
				// the same size do nothing.
				if (!size.equals(lastSize)) {
					resetLayout();
					lastSize = size;
				}
			}
		});

		MagnifyGestures.install(configureCanvas(), new MagnifyGestures.MagnifyListener() {
			double factor = 1;

			@Override
			public void magnify(double magnification) {
				if (mousePoint != null && isInteractive()) {
					// Magnification accumulates multiplicatively; e.g. two events of 0.1 give
					// 1.21, crossing 1.2, and the factor resets after each triggered step.
					factor *= 1 + magnification;
					if (factor > 1.2d) {
						zoomOutAt(mousePoint.x);
						factor = 1;
					} else if (factor < 0.8d) {
						zoomInAt(mousePoint.x);
						factor = 1;
					}
				}
			}
		});
	}

	private ZoomView configureCanvas() {
		ZoomView view = getCanvas().getContentView();

		view.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				setMousePoint(e.getPoint());
			}
		});

		view.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseExited(MouseEvent e) {
				if (!isHoverLocked())
					setMousePoint((Point) null);
			}
		});

		view.addMouseWheelListener(e -> {
			if (isInteractive() && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
				double amount;

				// Unit scrolls use whole units and other scroll types use the precise rotation;
				// only the sign matters, and zero does nothing.
				if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					amount = e.getUnitsToScroll();
				} else {
					amount = e.getPreciseWheelRotation();
				}

				int x = e.getX();

				if (amount < 0)
					zoomOutAt(x);
				else if (amount > 0)
					zoomInAt(x);
			} else {
				// Without Ctrl, or when the panel is not interactive, the event goes to the parent
				// so normal scrolling still works.
				view.getParent().dispatchEvent(e);
			}
		});

		return view;
	}

	protected JButton getZoomInButton() {
		return zoomInButton;
	}

	protected JButton getZoomOutButton() {
		return zoomOutButton;
	}

	protected JButton getFitButton() {
		return fitButton;
	}

	protected boolean isHoverLocked() {
		return false;
	}

	protected CornerBorder createCorner() {
		return null;
	}

	protected CornerBorder createBorder() {
		return null;
	}

	protected JComponent createScrollPart(int row, int edge) {
		return null;
	}

	protected JButton createButton(ButtonSpec spec) {
		return ButtonFactory.createButton(spec.toAction(false));
	}

	protected JToggleButton createToggleButton(ButtonSpec spec) {
		return ButtonFactory.createToggleButton(spec.toToggleAction());
	}

	protected Box createToolbar() {
		Box box = Box.createHorizontalBox();

		// Glue added first pushes the zoom buttons to the right end.
		box.add(Box.createHorizontalGlue());

		addZoomButtons(box);

		return box;
	}

	protected void addZoomButtons(Box box) {
		if (isInteractive()) {
			box.add(zoomInButton);
			box.add(zoomOutButton);

			box.add(Box.createHorizontalStrut(5));

			box.add(fitButton);
		}
	}

	protected void refreshAll() {
		refreshContent();

		// Fit mode recomputes the scale from the new width after the content size changed.
		if (isFitting())
			refitTarget();

		// Re-apply the hover point after the content changed
		if (mousePoint != null)
			setMousePoint(mousePoint);
	}

	protected void setMousePoint(Point p) {
		mousePoint = p;
	}

	public void resetLayout() {
		updateButtons();
		refreshZoom();
	}

	public void addZoomMenu(MenuBuilder mb) {
		if (isInteractive()) {
			JMenu menu = new TitledMenu(ActionLabels.get("zoom.menu"));
			menu.setIcon(EdtRunner.zoomIcon);
			menu.add(zoomInAction.createMenuItem());
			menu.add(zoomOutAction.createMenuItem());
			menu.add(fitAction.createMenuItem());
			mb.addMenu(menu, MenuBuilder.VIEW_GROUP);
			mb.addSeparator(MenuBuilder.VIEW_GROUP);
		}
	}

	public boolean isInteractive() {
		return true;
	}

	public void onAttach() {
	}

	protected void printLabel(String text, Color color, PrintWriter pw, File dir) {
		new ColorSwatch(color, Color.BLACK).print(pw, dir);
		pw.print(text);
		pw.print("&nbsp;&nbsp;");
	}

	@Override
	public Dimension getExportSize(Graphics2D g) {
		return getCanvas().getExportSize(g);
	}

	public int scaleToView(int x) {
		// Multiplies the canvas coordinate by the current scale, truncating toward zero.
		return (int) (scale * toCanvasCoord(x));
	}

	public int toCanvasCoord(int x) {
		return x - getMargin() + canvas.getScrollOffset();
	}

	public int toModelCoord(int x) {
		return (int) Math.round(x / scale - canvas.getScrollOffset() + getMargin());
	}
}
