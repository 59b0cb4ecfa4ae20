/*
 * Unsubscribes an undo manager from a graph. The event listener is cleared only if it is still
 * this manager, so another listener stays in place.
 */
package app.layout3;

class DetachVisitor implements GraphVisitor {
	private final UndoManager2 man;

	DetachVisitor(UndoManager2 man) {
		this.man = man;
	}

	public void visit(app.linked.Graph g) {
		g.removeListener(man);
		if (g instanceof Graph) {
			Graph f = (Graph) g;
			if (f.getEventListener() == man)
				f.setEventListener(null);
		}
	}
}
