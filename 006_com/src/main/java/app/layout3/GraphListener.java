/*
 * Listens for property changes on the edge drag mode. When the old value is a graph, it detaches
 * the mode's undo edit from that graph and clears it. It then reapplies the edge if the mode needs
 * an update.
 */
package app.layout3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class GraphListener implements PropertyChangeListener {
    private final EdgeDragMode mode;

    GraphListener(EdgeDragMode mode) {
        this.mode = mode;
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Detach the undo listener from the previous graph
        if (EdgeDragMode.getUndoEdit(mode) != null
                && event.getOldValue() instanceof Graph) {
            ((Graph) event.getOldValue()).removeUndoListener(
                    EdgeDragMode.getUndoEdit(mode));

            // Clearing the reference stops a later event from removing the same listener again.
            EdgeDragMode.setUndoEdit(mode, null);
        }

        // This check runs on every event, whether or not the old value was a graph.
        if (mode.needsUpdate()) mode.reapplyEdge();
    }
}
