/*
 * Subscribes an undo manager to a graph as a listener. When the graph is this package's Graph, the
 * manager is also set as its event listener.
 */
package app.layout3;

class AttachVisitor implements GraphVisitor {
	private final UndoManager2 man;

	AttachVisitor(UndoManager2 man) {
		this.man = man;
	}
	
	public void visit(app.linked.Graph g) {
		g.addListener(man);
		if (g instanceof Graph) {
			Graph f = (Graph) g;
			f.setEventListener(man);
		}
	}

}
