/*
 * Provides a horizontally zoomable view inside a ScrollPanel, where scale is model units per
 * horizontal pixel and an integer zoom level sets scale = baseScale × 10^(level/3). Subclasses
 * supply the base exponent, minimum size and fit-to-window flag, and must call initZoom before
 * initialize, because the buttons are built from the actions that initZoom creates. The actions,
 * Ctrl+wheel and magnify gestures all end in applyZoom. applyZoom sets the level, recomputes
 * viewWidth from targetSize and scale, and moves the horizontal bar so the model value under an
 * anchor x stays in place. In fit-to-window mode the scale is derived instead, so that targetSize
 * spans the viewport width.
 */
package com.welneria.framework.gui.scroll;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.Measurable;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.zoom.action.ZoomFitAction;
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

import javax.swing.AbstractButton;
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
 * Base class of a horizontally zoomable, scrollable view.
 */
public abstract class ZoomablePanel extends JPanel implements Measurable, Paintable {
    /**
     * Upper bound on the view width in pixels (2,147,483); updateLayoutSize raises the zoom level
     * until targetSize / scale is at or below it.
     */
    private static final int MAX_PIXELS = Integer.MAX_VALUE / 1000;

    /**
     * One level step is a third of a decade, so three levels change the scale by exactly a factor
     * of 10.
     */
    private static final float ZOOM_EXPONENT_STEP = 1 / 3f;
    /**
     * About 2.154; setZoomLevel raises this to the level and multiplies baseScale by the result.
     */
    private static final double ZOOM_FACTOR = Math.pow(10, ZOOM_EXPONENT_STEP);
    
    /**
     * A pinch must accumulate a magnification outside 1 ± 0.2 before one zoom step fires.
     */
    private static final double SCALE_MARGIN_RATIO = 0.2;
    
    public static final String ZOOMABLE_CONTENT_NAME = "zoomableContent";
    
    private ZoomInAction zoomInAction;
    private ZoomOutAction zoomOutAction;
    private ZoomFitAction zoomFitAction;

    private ScrollPanel scrollPanel;
    
    /**
     * One-shot timer: startDelayedUpdate leads to a single scroll panel layout refresh on the
     * event thread about 100 ms later.
     */
    private Timer delayTimer;

    /** y range */
    private int viewHeight;
    /** x range */
    private int viewWidth;
    
    /** target x range, i.e. viewWidth is calculated using this */
    private int targetSize;

    /** scale at zoom level 0 */
    private double baseScale;

    /** current scale */
    private double scale;
    
    /** current zoom level */
    private int zoomLevel = 0;
    /**
     * Smallest level accepted by applyZoom; updateLayoutSize sets it when the view would exceed
     * MAX_PIXELS, and resetZoom clears it back to MIN_VALUE.
     */
    private int lowestLevel = Integer.MIN_VALUE;

    private JButton zoomInButton;
    private JButton zoomOutButton;
    private JButton fitButton;

    /**
     * Last mouse position over the viewport, or null after it left; anchors pinch zooming and is
     * re-sent after refreshes.
     */
    private Point mousePoint = null;

    private boolean busy;
    
    /**
     * True during zoomAt, so zoomAt calls nested inside it, such as the one from updateLayoutSize,
     * return at once.
     */
    private boolean adjusting;
    
    /** returns if the panel is in fit-to-window mode */
    public abstract boolean isFitToWindow();
    
    /** switches fit-to-window mode */
    public abstract void setFitToWindow(boolean fitToWindow);
    
    /**
     * Lower bound for targetSize; setTargetSize ignores smaller values and resetZoom returns to
     * this value.
     */
    protected abstract int getMinSize();
    
    /** 
     * @return log10 of the scale at zoom level 0
     */
    protected abstract int getBaseExponent();
    
    /** @return if zoom is enabled */
    protected abstract boolean isZoomEnabled();
    
    /**
     * getBaseExponent is read here, and the three actions are built here, before createComponents
     * turns them into buttons.
     */
    protected void initZoom() {
        delayTimer = new Timer(100, e -> SwingUtilities.invokeLater(() -> scrollPanel.refreshLayout()));
        delayTimer.setRepeats(false);

        updateBaseScale();
        targetSize = getMinSize();
        zoomInAction = new ZoomInAction(this);
        zoomOutAction = new ZoomOutAction(this);
        zoomFitAction = new ZoomFitAction(this);
        setName(ZOOMABLE_CONTENT_NAME);
    }
    
    protected void  initialize() {
        createComponents();
        layoutComponents();
        addListeners();
    }
    
    /**
     * Sets scale back to the level-0 value without touching zoomLevel; the two match again after
     * the next setZoomLevel.
     */
    protected void updateBaseScale() {
        baseScale = Math.pow(10, getBaseExponent());
        scale = baseScale;
    }
    
    public ZoomInAction getZoomInAction() {
        return zoomInAction;
    }
    
    public ZoomOutAction getZoomOutAction() {
        return zoomOutAction;
    }
    
    public ZoomFitAction getZoomFitAction() {
        return zoomFitAction;
    }
    
    /**
     * Padding in pixels on each side of the view (0 here); it enters every viewport/model
     * conversion and is counted twice in viewWidth.
     */
    public int getMargin() {
        return 0;
    }
    
    public ScrollPanel getZoomView() {
        return scrollPanel;
    }
    
    public void startDelayedUpdate() {
        delayTimer.start();
    }
    
    /**
     * Wraps the runnable as a Supplier that returns null, so it shares callGuarded's busy flag
     * handling.
     */
    public void runGuarded(Runnable r) {
        Supplier<Void> f = () -> {
            r.run();
            return null;
        };
        callGuarded(f);
    }
    
    /**
     * busy is cleared in finally, so a supplier that throws still leaves the panel marked not
     * busy.
     */
    public <V> V callGuarded(Supplier<V> f) {
        busy = true;
        try {
            return f.get();
        } finally {
            busy = false;
        }
    }
    
    public BufferedImage getSnapshot() {
        return callGuarded(() -> scrollPanel.createSnapshot());
    }
    
    /** A reentrance test without explicit locking. */
    public boolean isBusy() {
        return busy;
    }
    
    public int getTargetSize() {
        return targetSize;
    }
    
    /**
     * Defines the size of the area that is fit in the viewport in fit-to-window mode.
     * 
     * @param targetSize the new target size; values below {@link #getMinSize()} are ignored
     */
    public void setTargetSize(int targetSize) {
        // Values under getMinSize leave targetSize, scale and the scroll bars unchanged, but the
        // fit action labels are still refreshed below.
        if (targetSize >= getMinSize()) {
            this.targetSize = targetSize;
            int w = scrollPanel.getViewport().getWidth();
            // In fit mode the target range fills the usable width. For example, targetSize 10000
            // in a 1000 px viewport with zero margin and offset gives scale 10 model units per
            // pixel. zoomLevel is not changed here.
            if (isFitToWindow()) {
                viewWidth = w;
                if (targetSize > 0 && w > 2 * getMargin()) {
                    scale = 1.0 * targetSize / (viewWidth - 2 * getMargin() - getFixedOffset());
                } else {
                    scale = baseScale;
                }
            }
            // refreshAll recomputes viewWidth from the new scale before the scroll bars are reset
            // to it.
            refreshAll();
            scrollPanel.resetScrollBars();
        }
        zoomFitAction.refreshLabels();
    }
    
    /** Width subtracted from the viewport width when fitting. */
    protected int getFixedOffset() {
        return 0;
    }

    public void reapplyTargetSize() {
        // Skipped while targetSize is zero or negative.
        if (targetSize > 0) {
            setTargetSize(targetSize);
        }
    }

    public void resetZoom() {
        // The MAX_PIXELS limit is cleared first so the current level can be applied again, then
        // targetSize drops to its minimum.
        lowestLevel = Integer.MIN_VALUE;
        zoomTo(zoomLevel);
        setTargetSize(getMinSize());
        refreshAll();
    }
    
    /** scaling factor in the horizontal dimension */
    public double getScale() {
        return scale;
    }

    public int getViewHeight() {
        return viewHeight;
    }
    
    public int getViewWidth() {
        return viewWidth;
    }

    protected void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }
    
    @Override
    public Dimension getViewSize() {
        return new Dimension(viewWidth, viewHeight);
    }

    @Override
    public int getUnitIncrement(int orientation) {
        return 10;
    }

    @Override
    public int getBlockIncrement(int orientation) {
        return 100;
        
    }

    @Override
    public void track(int width, int height) {
        // Only the width follows the viewport, and only in fit mode, because isFitHeight is false
        // here.
        if (isFitWidth()) {
            this.viewWidth = width;
        }
        if (isFitHeight()) {
            this.viewHeight = height;
        }
    }
    
    /** if size is synchronized with the viewport size */
    @Override
    public boolean isFitWidth() {
        return isFitToWindow();
    }
    
    /** if size is synchronized with the viewport size */
    @Override
    public boolean isFitHeight() {
        return false;
    }
    
    protected boolean hasBorder() {
        return false;
    }
    
    protected boolean isScrollEnabled() {
        return false;
    }
    
    /** level is three times the log10 of the scale relative to the base scale. */
    public int getZoomLevel() {
        return zoomLevel;
    }
    
    /**
     * Zooms to a new level, anchored at the left edge.
     * 
     * @param level -1 divides the scale by 10^(1/3), +1 multiplies it by 10^(1/3)
     */
    public final void zoomTo(int level) {
        zoomAt(level, HorizontalAnchor.LEFT);
    }
    
    /**
     * Zooms to a new level, with a visible view in position.
     * 
     * @param level -1 divides the scale by 10^(1/3), +1 multiplies it by 10^(1/3)
     */
    public final void zoomAt(int level, HorizontalAnchor anchor) {
        // adjusting is cleared in finally, so a failed zoom does not block later ones.
        if (adjusting) return;
        
        adjusting = true;
        try {
            // End-of-scroll state is read before zooming, so a view scrolled fully right or down
            // is put back at that end afterwards.
            boolean horizontalAtEnd = scrollPanel.isHorizontalAtEnd();
            boolean verticalAtEnd = scrollPanel.isVerticalAtEnd();
            // The anchor gives the viewport x whose model value applyZoom keeps in place.
            applyZoom(level, anchor.computeOffset(scrollPanel));
            if(horizontalAtEnd) {
                scrollPanel.scrollHorizontalToEnd();
            }
            if(verticalAtEnd) {
                scrollPanel.scrollVerticalToEnd();
            }
        } finally {
            adjusting = false;
        }
    }
    
    protected boolean applyZoom(final int level, final int mousePoint) {
        // Returns false with no change below lowestLevel, true when fit is locked, and otherwise
        // whether the level changed.
        if (level < lowestLevel) return false;
        
        // mousePoint is either the mouse cursor position or a specific offset
        int mouseValue = toPixel(mousePoint);
        boolean modified = zoomLevel != level;
        
        setZoomLevel(level);
        reapplyTargetSize();

        // When a subclass locks fit for this position, the panel enters fit mode and applyFitMode
        // handles scrolling instead.
        if (isFitLocked(mousePoint)) {
            if (!isFitToWindow()) {
                setFitToWindow(true);
                applyFitMode();
            }
            return true;
        }
        refreshState();
        
        // keep the value under mousePoint at the same position after scaling
        int scaledMousePoint = (int) Math.round(mouseValue / scale + getMargin());
        int offset = scaledMousePoint - mousePoint;

        scrollPanel.getHorizontalBar().setValue(offset);
        updateButtons();
        if (modified) {
            onZoomChanged();
        }
        return modified;
    }

    protected void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        // Level 3 gives ten times baseScale, and level -3 gives a tenth.
        scale = baseScale * Math.pow(ZOOM_FACTOR, zoomLevel);
    }

    protected boolean isFitLocked(int d) {
        // Hook; by default fit is never locked.
        return false;
    }
    
    protected void updateButtons() {
        // The actions are enabled, not the buttons, so the buttons and menu entries made from them
        // follow.
        zoomInAction.setEnabled(isZoomEnabled() && canZoomIn());
        zoomOutAction.setEnabled(isZoomEnabled() && canZoomOut());
    }
    
    /**
     * Tells if zoom-in is available, i.e. the current level is not the limit level imposed by {@code MAX_PIXELS}.
     */
    protected boolean canZoomIn() {
        // True unless the level sits on the bound set by updateLayoutSize.
        return zoomLevel != lowestLevel;
    }

    /**
     * Tells if zoom-out is available: in "fit to window" mode, below level zero, or while the view is wider than the
     * viewport.
     */
    protected boolean canZoomOut() {
        // Raising the level (larger scale, narrower view) is allowed in fit mode, below level 0,
        // or while the view is wider than the viewport.
        return isFitToWindow() || zoomLevel < 0 || scrollPanel.getViewport().getWidth() < viewWidth;
    }
    
    public void reapplyZoom() {
        zoomTo(zoomLevel);
    }
    
    /** extensible */
    public void onZoomChanged() {
        // empty
    }
    
    public void repaintView() {
        scrollPanel.refreshLayout();
    }

    public void refreshAll() {
        updateLayoutSize();
        refreshView();
    }
    
    protected void refreshView() {
        repaintView();
        // Re-sends the stored point so that overrides of setMousePoint can update against the new
        // layout.
        setMousePoint(mousePoint);
    }
    
    /** Converts an x position inside the viewport to a model value. */
    public int toPixel(int d) {
        // The cast truncates toward zero; scale 2, margin 0, scroll 100 and x 50 give 300.
        return (int) (scale * toViewOffset(d));
    }

    /** Converts an x position inside the viewport to a position inside the view. */
    public int toViewOffset(int d) {
        return d - getMargin() + scrollPanel.getHorizontalValue();
    }

    /** Converts a model value to an x position inside the viewport. */
    public int toModelPixel(int x) {
        // Inverse of toPixel, but rounded: model 300 at scale 2 with scroll 100 gives 50.
        return (int) Math.round(x / scale - scrollPanel.getHorizontalValue() + getMargin());
    }

    protected void updateLayoutSize() {
        // number of levels needed to keep the view width within MAX_PIXELS
        int extra = 0;
        // Counts the level steps needed to get under MAX_PIXELS. targetSize 10^8 at scale 10 is
        // 10^7 pixels, and three steps (÷10) give 10^6, so extra is 3.
        while (targetSize / scale / Math.pow(ZOOM_FACTOR, extra) > MAX_PIXELS) {
            extra++;
        }

        if (extra > 0) {
            // zoomTo goes through zoomAt, so the new lowest level is applied only when no zoom is
            // already in progress.
            lowestLevel = zoomLevel + extra;
            zoomTo(lowestLevel);
        }
        
        // Pixel width of the model range plus the margin on both sides.
        viewWidth = (int) (targetSize / scale) + 2 * getMargin();
    }
    
    public void applyFitMode() {
        boolean fit = isFitToWindow();
        // Fit mode scrolls to the start and derives the scale from targetSize; fixed mode
        // reapplies the current level and then scrolls to the right end.
        if (fit) {
            scrollPanel.scrollHorizontalToStart();
            reapplyTargetSize();
        } else {
            reapplyZoom();
        }
        scrollPanel.resetScrollBars();
        if (!fit) {
            scrollPanel.scrollHorizontalToEnd();
        }
        zoomFitAction.refreshLabels();
    }
    
    public void clearFitButtonText() {
        // Makes the fit button icon-only and re-evaluates the zoom actions.
        if (fitButton != null) {
            fitButton.setText(null);
            updateButtons();
        }
    }

    public int nextZoomInLevel() {
        // Side effect: leaves fit mode. Rounds the exact level up; for example, scale five times
        // baseScale is level ≈2.10, which gives 3.
        if (isFitToWindow()) {
            int zl = (int) Math.ceil(getExactZoomLevel());
            setFitToWindow(false);
            return zl;
        } else {
            return getZoomLevel() + 1;
        }
    }
    
    public int nextZoomOutLevel() {
        // Also leaves fit mode; rounds down (2.10 gives 2) and never returns less than
        // lowestLevel.
        if (isFitToWindow()) {
            int zl = (int) (Math.floor(getExactZoomLevel()));
            setFitToWindow(false);
            return Math.max(lowestLevel, zl);
        } else {
            return getZoomLevel() - 1;
        }
    }

    private void zoomInAt(int x) {
        // Raising the level is gated on zoomOutAction, whose enablement comes from canZoomOut.
        if (zoomOutAction.isEnabled()) {
            applyZoom(nextZoomInLevel(), x);
        }
    }

    private void zoomOutAt(int x) {
        // Lowering the level is gated on zoomInAction, whose enablement comes from canZoomIn.
        if (zoomInAction.isEnabled()) {
            applyZoom(nextZoomOutLevel(), x);
        }
    }

    private double getExactZoomLevel() {
        // Inverse of setZoomLevel: 3 × log10(scale / baseScale), usually fractional in fit mode.
        return Math.log10(scale / baseScale) / ZOOM_EXPONENT_STEP;
    }

    protected void createComponents() {
        PreferredSizeSource cornerSource = createCornerComponent();
        // Cells come from grid positions (1,2), (1,4), (3,2) and (3,4). (1,2) is requested only
        // when a corner component exists and does not fill the corner, and (3,2) only when one
        // exists.
        scrollPanel = new ScrollPanel(this, cornerSource, createScrollCorner(),
                cornerSource == null || cornerSource.isFillCorner() ? null : createCell(1, 2), createCell(1, 4),
                cornerSource == null ? null : createCell(3, 2), createCell(3, 4), isScrollEnabled(), hasBorder());
        zoomInButton = createButton(zoomInAction);
        zoomOutButton = createButton(zoomOutAction);
        fitButton = createButton(zoomFitAction);
    }

    protected void layoutComponents() {
        setBackground(SwingUtils.getControlBackgroundColor());
        // A single growing column with no row gap; beforeLayout and afterLayout let subclasses add
        // rows around the scroll panel.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));
        beforeLayout();
        add(scrollPanel, "grow, pushy");
        afterLayout();
        updateButtons();
    }
    
    protected void beforeLayout() {
        // empty
    }
    
    protected void afterLayout() {
        // empty
    }

    protected void addListeners() {
        scrollPanel.addComponentListener(new ComponentAdapter() {
            private Dimension lastSize;

            @Override
            public void componentResized(ComponentEvent e) {
                // getSize is this panel's size, so resize events that leave it unchanged don't
                // call onResized.
                Dimension size = getSize();
                if (!size.equals(lastSize)) {
                    onResized();
                    lastSize = size;
                }
            }
        });

        ScrollViewport viewport = getZoomView().getViewport();
        viewport.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setMousePoint(e.getPoint());
            }
        });

        viewport.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                // While dragging, the last point is kept even when the cursor leaves the viewport.
                if (!isDragging()) {
                    setMousePoint((Point) null);
                }
            }
        });

        viewport.addMouseWheelListener(e -> {
            // Ctrl+wheel zooms at the cursor x; any other wheel event goes to the viewport's
            // parent so ordinary scrolling still works.
            if (isZoomAllowed() && (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
                double value;
                // Unit scrolling reports whole units, otherwise the precise rotation is used; only
                // the sign matters below.
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    value = e.getUnitsToScroll();
                } else {
                    value = e.getPreciseWheelRotation();
                }
                int x = e.getX();
                // Negative rotation (away from the user) lowers the level, and positive raises it.
                if (value < 0) {
                    zoomOutAt(x);
                } else if (value > 0) {
                    zoomInAt(x);
                }
            } else {
                viewport.getParent().dispatchEvent(e);
            }
        });

        ScrollWheelSupport.MagnifyListener ml = new ScrollWheelSupport.MagnifyListener() {
            // Running product of the magnification amounts since the last zoom step.
            double accumulated = 1;
            
            @Override
            public void magnify(double amount) {
                if (mousePoint != null && isZoomAllowed()) {
                    accumulated *= (1 + amount);
                    
                    // Above 1.2 the level is lowered, below 0.8 it is raised; each step resets the
                    // product, so one long pinch can take several steps.
                    if (accumulated > 1 + SCALE_MARGIN_RATIO) {
                        zoomOutAt(mousePoint.x);
                        accumulated = 1;
                    } else if (accumulated < 1 - SCALE_MARGIN_RATIO) {
                        zoomInAt(mousePoint.x);
                        accumulated = 1;
                    }
                }
            }
        };
        ScrollWheelSupport.addMagnifyListener(viewport, ml);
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
    
    protected boolean isDragging() {
        return false;
    }
    
    protected PreferredSizeSource createCornerComponent() {
        return null;
    }
    
    protected PreferredSizeSource createScrollCorner() {
        return null;
    }

    protected JComponent createCell(int column, int row) {
        return null;
    }
    
    protected JButton createButton(ToolbarAction action) {
        return (JButton) ButtonBars.normalizeButton((AbstractButton) action.createButton(false));
    }
    
    protected JToggleButton createToggleButton(ToolbarAction action) {
        return ButtonBars.normalizeButton(action.createBoundToggleButton());
    }
    
    protected Box createToolBar() {
        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        addButtons(box);
        return box;
    }
    
    protected void addButtons(Box box) {
        // When zoom is not allowed, only the leading glue is in the box.
        if (isZoomAllowed()) {
            box.add(zoomInButton);
            box.add(zoomOutButton);
            box.add(Box.createHorizontalStrut(5));
            box.add(fitButton);
        }
    }
    
    protected void refreshState() {
        refreshAll();
        // In fit mode the scale is derived again from targetSize after the refresh.
        if (isFitToWindow()) {
            reapplyTargetSize();
        }
        if (mousePoint != null) {
            setMousePoint(mousePoint);
        }
    }
    
    protected void setMousePoint(Point p) {
        this.mousePoint = p;
    }
    
    public void onResized() {
        updateButtons();
        // Reapplies the current level so the view width and scroll offset follow the new size.
        reapplyZoom();
    }
    
    public void addZoomMenu(MenuBuilder menuBuilder) {
        if (isZoomAllowed()) {
            // Uses the same actions as the buttons, so menu labels and enablement stay in step
            // with them.
            JMenu viewMenu = new ShortcutMenu(Messages2.getString("zoom.menu"));
            viewMenu.setIcon(SwingLafUtils.emptyIcon);
            viewMenu.add(zoomInAction.createMenuEntry());
            viewMenu.add(zoomOutAction.createMenuEntry());
            viewMenu.add(zoomFitAction.createMenuEntry());
            menuBuilder.addItem(viewMenu, MenuBuilder.PRIORITY_MEDIUM);
            menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
        }
    }
    
    public boolean isZoomAllowed() {
        return true;
    }
    
    public void onDisplayed() {
    }
    
    protected void writeLabel(final String title, final Color color, final PrintWriter out, File dir) {
        // Writes an HTML-style legend entry: swatch, then title, then two non-breaking spaces.
        ColorSwatchIcon icon = new ColorSwatchIcon(color, Color.BLACK);
        icon.writeTo(out, dir);
        out.print(title);
        out.print("&nbsp;&nbsp;");
    }

    @Override
    public Dimension measure(Graphics2D graphics2d) {
        // The size comes from the scroll panel's paintTo, given the same graphics.
        return getZoomView().paintTo(graphics2d);
    }
}
