/*
 * Recomputes the controller's selectionEmpty state whenever a graph it listens to changes.
 */
package app.layout3;

class GraphSelectionUpdater extends GraphChangeAdapter {
	private final GraphEditController owner;
	
	GraphSelectionUpdater(GraphEditController owner) {
		this.owner = owner;
	}
	
    public void graphChanged(final Graph g) {
        owner.updateSelectionEmpty();
    }
}
