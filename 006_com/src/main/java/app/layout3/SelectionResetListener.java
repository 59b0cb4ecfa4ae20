/*
 * When a property changes from a Graph, detaches the Layouter's undo listener from that old graph
 * and clears it. It refreshes the Layouter in every case.
 */
package app.layout3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionResetListener implements PropertyChangeListener {

  private final Layouter paint;


  SelectionResetListener(Layouter paint) {
    this.paint = paint;
  }


  public void propertyChange(PropertyChangeEvent e) {
    if (Layouter.getUndoListener(paint) != null && e.getOldValue() instanceof Graph) {
      Graph g = (Graph) e.getOldValue();

      g.removeUndoListener(Layouter.getUndoListener(paint));
      Layouter.setUndoListener(paint, null);
    }
    paint.refresh();
  }
}
