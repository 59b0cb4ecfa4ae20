package com.welneria.framework.gui;

import java.awt.Point;
import java.awt.dnd.DragSourceDragEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Scrolls a scrollable component when a drag operation encroaches on its edges. */
public class AutoScroller {
	
	/**
	 * Width in pixels of the edge band that triggers scrolling. With a height of 100, y < 16
	 * scrolls up and y >= 84 scrolls down.
	 */
	private static final int EDGE_SIZE = 16;
	private static final int SCROLL_INTERVAL_MS = 150;
	
	private JComponent target;
	private ScrollOrientation orientation;
	private ScrollCallback callback;
	private Timer timer;
	private ScrollDirection direction;

	/**
	 * Creates a new AutoScroller.
	 * @param scrollable Scrollable component the user is autoscrolling (also where edge detection occurs)
	 * @param orientation Desired scroll oreintation
	 * @param callback Callback to scroll the component in the given direction
	 */
	public AutoScroller(JComponent scrollable, ScrollOrientation orientation, ScrollCallback callback) {
		this.target = scrollable;
		this.orientation = orientation;
		this.callback = callback;
	}
	
	/** Call on dragOver() to detect autoscroll begins/changes. */
	public void onDragOver(DragSourceDragEvent dsde) {
		// Drag event coordinates are screen-based and must be converted to the target's own space
		// before the edge tests.
		Point point = new Point(dsde.getX(), dsde.getY());
		SwingUtilities.convertPointFromScreen(point, target);
		if (orientation == ScrollOrientation.VERTICAL) {
			int scrollY = point.y;
			int height = target.getHeight();
			if (scrollY < EDGE_SIZE) {
				startScrolling(ScrollDirection.UP);
			} else if (scrollY >= height - EDGE_SIZE) {
				startScrolling(ScrollDirection.DOWN);
			} else {
				stopScrolling();
			}
		} else if (orientation == ScrollOrientation.HORIZONTAL) {
			int scrollX = point.x;
			int width = target.getWidth();
			if (scrollX < EDGE_SIZE) {
				startScrolling(ScrollDirection.LEFT);
			} else if (scrollX >= width - EDGE_SIZE) {
				startScrolling(ScrollDirection.RIGHT);
			} else {
				stopScrolling();
			}
		}
	}

	/** Stops an autoscroll in progress. */
	public void onDragExit() {
		stopScrolling();
	}
	
	private void startScrolling(ScrollDirection direction) {
		if (timer != null) {
			// Repeated drag-over events in the same direction keep the running timer, so the
			// scroll rate stays at one step per interval.
			if (this.direction == direction) {
				return;
			} else {
				timer.stop();
			}
		}
		this.direction = direction;
		// The first scroll happens one interval after the start, not immediately. The callback
		// runs on the Swing event thread.
		timer = new Timer(SCROLL_INTERVAL_MS, evt -> callback.scroll(direction));
		timer.start();
	}
	
	private void stopScrolling() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}
	
	public enum ScrollOrientation {
		HORIZONTAL,
		VERTICAL
	}
	
	/** Supported scroll direction. */
	public enum ScrollDirection {
		UP(-1),
		DOWN(1),
		LEFT(-1),
		RIGHT(1);
		
		/**
		 * -1 moves toward the origin (up or left), and +1 moves away from it.
		 */
		private final int step;
		
		private ScrollDirection(int step) {
			this.step = step;
		}
		
		public int getStep() {
			return step;
		}
	}

	@FunctionalInterface
	public interface ScrollCallback {
		public void scroll(ScrollDirection direction);
	}

}
