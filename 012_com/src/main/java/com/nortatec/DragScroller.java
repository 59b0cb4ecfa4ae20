/*
 * Auto-scrolls a content view while the mouse is outside its visible area. scrollToPoint works out
 * how far beyond each edge the pointer is and starts a 100 ms timer. Each tick scrolls the view's
 * scroll pane by that many units and replays a copy of the event clamped to the visible edge.
 * Scrolling stops when the pointer comes back inside, the button is released, or the view stops
 * showing.
 */
package com.nortatec;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

public class DragScroller extends MouseAdapter implements ActionListener {
	private Timer timer;
	private ContentView view;
	private int deltaX, deltaY;
	private MouseEvent lastEvent;

	public DragScroller(ContentView view) {
		this.view = view;
		timer = new Timer(100, this);
		view.addMouseListener(this);
	}

	public void stopScroll() {
		timer.stop();
	}
	
	public void dispose() {
		stopScroll();
		view.removeMouseListener(this);
	}

	public boolean isScrolling() {
		return timer.isRunning();
	}

	public void actionPerformed(ActionEvent e) {
		if (!view.isShowing()) {
			stopScroll();
			return;
		}
		ScrollPanel pane = view.getScrollPane();
		if (deltaX != 0) {
			pane.scrollByUnits(pane.getHorizontalBar(),
					(deltaX > 0 ? 1 : -1), Math.abs(deltaX));
		}
		if (deltaY != 0) {
			pane.scrollByUnits(pane.getVerticalBar(),
					(deltaY > 0 ? 1 : -1), Math.abs(deltaY));
		}
		// Replays the clamped event so the view handles it as motion at the visible edge.
		view.superProcessMouseMotionEvent(lastEvent);
	}
	
	public void mouseReleased(MouseEvent e) {
		stopScroll();
	}
	
	public void scrollToPoint(MouseEvent e) {
		int mouseX = e.getX(), mouseY = e.getY();
		ScrollPanel pane = view.getScrollPane();
		Rectangle rect = view.getVisibleRect();
		if (rect.contains(mouseX, mouseY)) {
			if (timer.isRunning()) {
				stopScroll();
			}
			return;
		}
		int x = e.getX(), y = e.getY();
		deltaY = deltaX = 0;
		int left = rect.x, right = left + rect.width;
		if (mouseX < left) {
			// Distance beyond the edge is measured in scroll units, plus one so any overshoot
			// moves at least one unit. With unit increment 10 and left edge 0, x = -25 gives -25 /
			// 10 - 1 = -3, and x = -5 gives -1.
			deltaX = (mouseX - left) / pane.getHorizontalBar().getUnitIncrement(-1) - 1;
			x = left;
		}
		else if (mouseX > right) {
			deltaX = (mouseX - right) / pane.getHorizontalBar().getUnitIncrement(1) + 1;
			x = right;
		}
		int top = rect.y, bottom = rect.y + rect.height;
		if (mouseY < top) {
			deltaY = (mouseY - top) / pane.getVerticalBar().getUnitIncrement(-1) - 1;
			y = top;
		}
		else if (mouseY > bottom) {
			deltaY = (mouseY - bottom) / pane.getVerticalBar().getUnitIncrement(1) + 1;
			y = bottom;
		}
		// the motion event replayed on each timer tick, clamped to the visible area
		lastEvent = new MouseEvent(view, e.getID(), e.getWhen(),
				e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger());
		if (!timer.isRunning()) timer.start();
	}
}
