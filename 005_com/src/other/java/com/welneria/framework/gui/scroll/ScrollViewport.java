package com.welneria.framework.gui.scroll;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

/**
 * A viewport that can do auto scroll when the mouse cursor reaches the view edge. The owner of the viewport must
 * implement the interface {@link Paintable}
 */
public class ScrollViewport extends CachedView {
    private DragAutoScroller autoScroller;

    public ScrollViewport(Paintable modelOwner,
                          ScrollPanel scrollView) {
        super(modelOwner, scrollView);
        setFocusable(true);
    }

    /**
     * Enables auto scrolling while dragging, without any further condition.
     */
    public void getScrollOffsetY() {
        // Installs an auto scroller whose condition is always true, replacing any scroller set
        // earlier.
        setAutoScroll(() -> true);
    }


    public void setAutoScroll(BooleanSupplier condition) {
        // Each call builds a new scroller that adds itself as a mouse listener; an earlier
        // scroller is not uninstalled here.
        autoScroller = new DragAutoScroller(this, condition);
    }

    public Dimension getViewSize() {
        return getModel().getViewSize();
    }

    @Override
    protected int getTargetY() {
        return getScrollPane().getVerticalValue();
    }

    @Override
    protected int getTargetX() {
        return getScrollPane().getHorizontalValue();
    }

    @Override
    protected boolean usesScrollOffset() {
        return true;
    }

    /**
     * The view's model
     */
    protected Paintable getModel() {
        // The owner passed to the constructor is always a Paintable, so this cast holds.
        return (Paintable) super.getOwner();
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        boolean propagate = true;
        if (autoScroller != null) {
            // allow autoscroll with drag drop to scroll the scrollpane
            if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                // While the timer runs, drag events are withheld from the superclass, because the
                // scroller forwards its own clamped event on every tick.
                propagate = !autoScroller.isScrolling();
                autoScroller.mouseDragged(e);
            }
        }
        // Without an auto scroller, or for events other than drags, handling falls through to the
        // superclass unchanged.
        if (propagate) {
            super.processMouseMotionEvent(e);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        Paintable p = getModel();
        // The size returned by the model is changed in place when a fit flag is set, so the
        // model's own object may be altered.
        Dimension d = p.getViewSize();
        boolean fitWidth = p.isFitWidth();
        boolean fitHeight = p.isFitHeight();
        if (fitWidth) {
            d.width = getWidth();
        }
        if (fitHeight) {
            d.height = getHeight();
        }
        // track is called only when at least one axis is fitted, with the viewport size on fitted
        // axes and the model size on the others.
        if (fitWidth || fitHeight) {
            p.track(d.width, d.height);
        }
    }

    /**
     * Lets the auto scroller pass events straight to the superclass handling.
     */
    void superProcessMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
    }

    @Override
    protected Painter getOwner() {
        return getModel();
    }
}
