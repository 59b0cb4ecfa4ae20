/*
 * Starts a repeating Swing timer that asks a listener to scroll while a drag hovers within a
 * margin of a component's near or far edge, and stops the timer elsewhere. onDragOver converts
 * each drag position into component coordinates, checks the axis chosen by the orientation, and
 * either starts scrolling in a direction or stops the timer. The timer and current direction are
 * shared state, so repeated drag-over events in the same edge band keep a single timer running.
 * onDragOver stops the timer only when the pointer is in the middle band, so stopScrolling must be
 * called when the drag ends.
 */
package com.welneria.framework.gui;

import java.awt.Point;
import java.awt.dnd.DragSourceDragEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Scrolls a component while something is dragged near one of its edges.
 */
public class AutoScroller {

    /**
     * Width in pixels of each edge band: with a height of 200, y below 16 scrolls UP and y of 184
     * or more scrolls DOWN.
     */
    private static final int SCROLL_MARGIN = 16;
    private static final int SCROLL_DELAY_MS = 150;

    private JComponent component;
    private Orientation orientation;
    private ScrollListener listener;

    /**
     * Null whenever no scrolling is active; direction only has meaning while the timer is
     * non-null.
     */
    private Timer timer;
    private Direction direction;

    public AutoScroller(JComponent component, Orientation orientation, ScrollListener listener) {

        this.component = component;
        this.orientation = orientation;
        this.listener = listener;
    }

    public void onDragOver(DragSourceDragEvent dsde) {

        Point pt = new Point(dsde.getX(), dsde.getY());
        // The drag event reports screen coordinates, so the point must be converted before it is
        // compared with the component's size.
        SwingUtilities.convertPointFromScreen(pt, component);

        if (orientation == Orientation.VERTICAL) {
            int pos = pt.y;
            int max = component.getHeight();

            if (pos < SCROLL_MARGIN) {
                startScrolling(Direction.UP);
            } else if (pos >= max - SCROLL_MARGIN) {
                startScrolling(Direction.DOWN);
            } else {
                stopTimer();
            }
        } else if (orientation == Orientation.HORIZONTAL) {
            int pos = pt.x;
            int max = component.getWidth();

            if (pos < SCROLL_MARGIN) {
                startScrolling(Direction.LEFT);
            } else if (pos >= max - SCROLL_MARGIN) {
                startScrolling(Direction.RIGHT);
            } else {
                stopTimer();
            }
        }
    }

    public void stopScrolling() {

        stopTimer();
    }

    private void startScrolling(Direction d) {

        // Repeated drag-over events in the same direction return here, because restarting the
        // timer on every event would reset its delay and the listener might never be called while
        // the pointer moves. A change of direction stops the old timer first so only one timer
        // calls the listener.
        if (timer != null) {
            if (direction == d) {
                return;
            }
            timer.stop();
        }

        direction = d;
        timer = new Timer(SCROLL_DELAY_MS, e -> {
            // The lambda uses the captured d, not the field, so each timer always reports the
            // direction it was created for.
            listener.scroll(d);
        });
        timer.start();
    }

    private void stopTimer() {

        if (timer != null) {
            timer.stop();
            // Clearing the reference is what lets startScrolling tell an idle scroller from a
            // running one.
            timer = null;
        }
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum Direction {
        /**
         * The step is the sign along the axis: UP and LEFT move by -1, DOWN and RIGHT by +1.
         */
        UP(-1),
        DOWN(1),
        LEFT(-1),
        RIGHT(1);

        private final int step;

        private Direction(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }

    @FunctionalInterface
    public static interface ScrollListener {
        void scroll(Direction direction);
    }
}
