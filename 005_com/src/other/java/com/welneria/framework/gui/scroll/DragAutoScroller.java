/*
 * Scrolls a ScrollViewport automatically while a drag goes past its visible edge. ScrollViewport
 * passes drag events to mouseDragged. When the cursor is outside the visible rectangle, this
 * stores per-axis step counts and a copy of the event clamped to the edge, then starts a Swing
 * timer. Each tick scrolls the bars by the stored steps and replays the clamped event through the
 * viewport's superclass motion handling. Scrolling stops on release, when the drag comes back
 * inside, or when the viewport is hidden or the condition is false.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.Timer;

public class DragAutoScroller extends MouseAdapter implements ActionListener {
    private Timer timer;
    private ScrollViewport viewport;
    private final BooleanSupplier condition;
    private int horizontalStep;
    private int verticalStep;
    /**
     * The last drag that went outside, with its point moved onto the visible edge; it is set
     * before the timer first starts, so a tick never replays null.
     */
    private MouseEvent pendingEvent;

    public DragAutoScroller(ScrollViewport viewport, BooleanSupplier condition) {
        this.viewport = viewport;
        this.condition = condition;
        timer = new Timer(100, this);
        // Registering as a mouse listener only brings in mouseReleased, because drag events arrive
        // through ScrollViewport.processMouseMotionEvent.
        viewport.addMouseListener(this);
    }

    public void stopTimer() {
        timer.stop();
    }

    public void uninstall() {
        stopTimer();
        viewport.removeMouseListener(this);
    }

    public boolean isScrolling() {
        return timer.isRunning();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checked on every tick, so hiding the viewport or a false condition ends scrolling
        // without needing another mouse event.
        if (viewport.isShowing() && condition.getAsBoolean()) {
            ScrollPanel scrollView = viewport.getScrollPane();
            if (horizontalStep != 0) {
                scrollView.scrollByUnits(scrollView.getHorizontalBar(), (horizontalStep > 0 ? 1 : -1), Math.abs(horizontalStep));
            }
            if (verticalStep != 0) {
                scrollView.scrollByUnits(scrollView.getVerticalBar(), (verticalStep > 0 ? 1 : -1), Math.abs(verticalStep));
            }
            // Replays the clamped drag so normal drag handling follows the newly scrolled content;
            // it bypasses the ScrollViewport override, which would otherwise route the event back
            // here.
            viewport.superProcessMouseMotionEvent(pendingEvent);
        } else {
            stopTimer();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        stopTimer();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        ScrollPanel scrollView = viewport.getScrollPane();
        Rectangle rect = viewport.getVisibleRect();
        if (rect.contains(x, y)) {
            // Back inside the visible area: the timer stops, and ScrollViewport lets later drags
            // through as usual.
            if (timer.isRunning()) {
                stopTimer();
            }
        } else {
            int droppedX, droppedY;
            droppedX = e.getX();
            droppedY = e.getY();
            // Both steps are reset on each event, so an axis whose coordinate is back in range
            // stops scrolling while the other axis continues.
            verticalStep = 0;
            horizontalStep = 0;
            // Need to scroll
            // If the cursor is outside a border, scroll towards it and clamp the forwarded position to the border
            // Compute the horizontal scroll amount
            int left = rect.x;
            int right = rect.x + rect.width;
            if (x < left) {
                // Integer division truncates toward zero, and the extra unit guarantees at least
                // one step; with left 0 and unit increment 20, x = -45 gives -45/20 - 1 = -3 and x
                // = -5 gives 0 - 1 = -1.
                horizontalStep = (x - left) /
                        scrollView.getHorizontalBar().getUnitIncrement(-1) - 1;
                droppedX = left;
            } else if (x > right) {
                horizontalStep = (x - right) /
                        scrollView.getHorizontalBar().getUnitIncrement(1) + 1;
                droppedX = right;
            }
            // Compute the vertical scroll amount
            int top = rect.y;
            int bottom = rect.y + rect.height;
            if (y < top) {
                verticalStep = (y - top) /
                        scrollView.getVerticalBar().getUnitIncrement(-1) - 1;
                droppedY = top;
            } else if (y > bottom) {
                verticalStep = (y - bottom) /
                        scrollView.getVerticalBar().getUnitIncrement(1) + 1;
                droppedY = bottom;
            }
            // Keeps the original id, time, modifiers and click count, but places the point on the
            // visible edge.
            pendingEvent = new MouseEvent(viewport, e.getID(), e.getWhen(), e.getModifiersEx(),
                    droppedX, droppedY, e.getClickCount(), e.isPopupTrigger());
            if (!timer.isRunning()) {
                timer.start();
            }
        }
    }
}
