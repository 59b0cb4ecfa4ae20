/*
 * Each drag event outside the viewport's visible rectangle records signed per-axis step counts and
 * a copy of the event clamped to the rectangle's edge, then starts a 100 ms Swing timer. Each tick
 * scrolls the pane's bars by those steps and replays the clamped event through the viewport's
 * inherited motion handling, so the drag keeps updating as content moves beneath it. The timer
 * stops on mouse release, when the drag returns inside, or when the viewport stops showing. It is
 * registered only as a mouse listener, for releases; drag events reach it through Viewport's
 * motion handling.
 */
package com.welneria.framework.gui.scroll;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Timer;

/**
 * DragScroller - scrolls automatically while the mouse is dragged outside the
 * visible area of the viewport.
 */
public class DragScroller extends MouseAdapter implements ActionListener {

  private Timer timer;
  private Viewport viewport;
  /**
   * Signed units to scroll per tick on each axis; zero means that axis does not scroll.
   */
  private int deltaX, deltaY;
  /**
   * Latest drag with its point clamped to the visible edge; set before the timer starts, so a tick
   * always has an event to replay.
   */
  private MouseEvent lastEvent;
  
  public DragScroller(Viewport viewport) {
    this.viewport = viewport;
    timer = new Timer(100, this);
    viewport.addMouseListener(this);
  }

  public void stopTimer() {
    timer.stop();
  }

  /**
   * Call to release resources.
   */
  public void dispose() {
    stopTimer();
    viewport.removeMouseListener(this);
  }

  public boolean isRunning() {
    return timer.isRunning();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Stops once the viewport is hidden or removed, so the timer does not keep running.
    if (!viewport.isShowing()) {
      stopTimer();
      return;
    }
    
    ScrollPane scrollPane = viewport.getScrollManager();
    
    // scrollByUnits multiplies direction, unit count and the unit increment, so deltaX -3 with
    // increment 20 moves 60 pixels left each tick.
    if (deltaX != 0)
      scrollPane.scrollByUnits(scrollPane.getHorizontalBar(), deltaX > 0 ? 1 : -1, Math.abs(deltaX));
    if (deltaY != 0)
      scrollPane.scrollByUnits(scrollPane.getVerticalBar(), deltaY > 0 ? 1 : -1, Math.abs(deltaY));
    
    // Goes through the inherited handling, so the replay is not intercepted again as a drag for
    // this scroller.
    viewport.superProcessMouseMotionEvent(lastEvent);
  }
  
  @Override
  public void mouseReleased(MouseEvent e) {
    stopTimer();
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    // determine if the mouse cursor is outside the client area
    int x = e.getX();
    int y = e.getY();
    ScrollPane scrollPane = viewport.getScrollManager();
    Rectangle rect = viewport.getVisibleRect();

    // Back inside the visible area, no auto-scroll is needed.
    if (rect.contains(x, y)) {
      if (timer.isRunning())
        stopTimer();

      return;
    }

    // add some synthetic mouse movement to update the drag
    int constrainX = e.getX();
    int constrainY = e.getY();
    // Both deltas reset, so an axis back within bounds stops scrolling.
    deltaX = deltaY = 0;

    int rectLeftX = rect.x;
    int rectRightX = rect.x + rect.width;

    if (x < rectLeftX) {
      // With unit increment 20 and left edge 0, x = -45 gives -45 / 20 - 1 = -3; the extra unit
      // (and +1 on the right) gives at least one step just past the edge, as integer division
      // rounds toward zero.
      deltaX = (x - rectLeftX)
          / scrollPane.getHorizontalBar().getUnitIncrement(-1) - 1;
      constrainX = rectLeftX;
    } else if (x > rectRightX) {
      // Right side: x 530 past edge 500 gives 30 / 20 + 1 = 2 units per tick.
      deltaX = (x - rectRightX)
          / scrollPane.getHorizontalBar().getUnitIncrement(1) + 1;
      constrainX = rectRightX;
    }

    int rectTopY = rect.y;
    int rectBottomY = rect.y + rect.height;

    if (y < rectTopY) {
      deltaY = (y - rectTopY)
          / scrollPane.getVerticalBar().getUnitIncrement(-1) - 1;
      constrainY = rectTopY;
    } else if (y > rectBottomY) {
      deltaY = (y - rectBottomY)
          / scrollPane.getVerticalBar().getUnitIncrement(1) + 1;
      constrainY = rectBottomY;
    }

    // The copy keeps the original event's id, time, modifiers and click count; only the point is
    // moved onto the visible edge.
    lastEvent = new MouseEvent(viewport, e.getID(), e.getWhen(), e
        .getModifiers(), constrainX, constrainY, e.getClickCount(), e
        .isPopupTrigger());

    if (!timer.isRunning())
      timer.start();
  }
}
