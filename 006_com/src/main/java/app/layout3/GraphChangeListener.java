/*
 * Handles a "Graph2D" property change by moving the controller's graph and selection listeners
 * from the old graph to the new one. It then recomputes selectionEmpty.
 */
package app.layout3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class GraphChangeListener implements PropertyChangeListener {
	private final GraphEditController owner;
	
	GraphChangeListener(GraphEditController owner) {
		this.owner = owner;
	}
	
    public void propertyChange(final PropertyChangeEvent evt) {
        if ("Graph2D".equals(evt.getPropertyName())) {
            Graph oldGraph = (Graph) evt.getOldValue();
            Graph newGraph = (Graph) evt.getNewValue();

            // The old value may be null, for example when no graph was set before.
            if (oldGraph != null) {
                owner.unregisterGraph(oldGraph);
            }
            owner.registerGraph(newGraph);
            owner.updateSelectionEmpty();
        }
    }
}
