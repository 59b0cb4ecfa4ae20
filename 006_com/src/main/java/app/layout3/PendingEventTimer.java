package app.layout3;

import javax.swing.Timer;

/**
 * Listens for selection changes in the model graph and applies them to its
 * selection mode after a delay.
 * 
 * @see SelectionEvent
 */
class PendingEventTimer implements SelectionListener {

  /**
   * Fires once per restart; each accepted event restarts it, so a burst of selection changes
   * within the delay leads to one firing that handles only the last event.
   */
  private final Timer repaintTimer;

  private SelectionEvent pending;
  private final SelectionMode mode;

  PendingEventTimer( SelectionMode mode) {
    this.mode = mode;
    // The delay is read only here, so a later setDelay on the mode does not change this timer.
    this.repaintTimer = new Timer( this.mode.getDelay(), new PendingEventAction( this));
    this.repaintTimer.setRepeats( false);
  }

  public void handleEvent( SelectionEvent evt) {
    // Events from any graph other than the mode's model graph are ignored.
    if (evt.getGraph() != mode.getModelGraph()) {
      return;
    }

    // Only events matching the mode's item type are stored; others neither replace the pending
    // event nor restart the timer.
    if ((evt.isNodeSelection() && mode.getType() == SelectionMode.NODE_TYPE)
        || evt.isEdgeSelection() && mode.getType() == SelectionMode.EDGE_TYPE) {
      pending = evt;
      repaintTimer.restart();
    }
  }

  static SelectionEvent getPending( PendingEventTimer timer) {
    return timer.pending;
  }

  static SelectionMode getMode( PendingEventTimer timer) {
    return timer.mode;
  }

  static SelectionEvent setPending( PendingEventTimer timer, SelectionEvent pending) {
    timer.pending = pending;
    return pending;
  }
}
