package app.layout3;

import app.geom.Point2;
import javax.swing.Timer;

/**
 * This tool implementation uses a timer which is restarted whenever a press is issued.
 * When the timer fires, the item at the last pressed point is selected.
 * @see javax.swing.Timer
 */
class DragPointTimer extends AbstractTool2 {

  private final Timer repaintTimer;
  private Point2 lastPoint;
  private final SelectionMode mode;

  DragPointTimer(SelectionMode mode) {
    this.mode = mode;
    // The delay is read once here; changing it later does not affect this timer.
    this.repaintTimer = new Timer( this.mode.getDelay(), new DragPointAction(this));
    repaintTimer.setRepeats( false);
  }

  /**
   * Every press restarts the timer, so only the last press within one delay is acted on.
   */
  public void press( double x, double y) {
    super.press( x, y);
    lastPoint = new Point2( x, y);
    repaintTimer.restart();
  }

  static Point2 getLastPoint( DragPointTimer timer) {
    return timer.lastPoint;
  }

  static SelectionMode getMode( DragPointTimer timer) {
    return timer.mode;
  }

  static Point2 setLastPoint( DragPointTimer timer, Point2 point) {
    timer.lastPoint = point;
    return point;
  }
}
