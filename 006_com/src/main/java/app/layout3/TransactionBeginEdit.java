/*
 * Opens the graph's transaction on stop and closes it on release. finishBatch places it last in a
 * compound edit, so the transaction wraps both the undo and the redo.
 */
package app.layout3;

class TransactionBeginEdit extends AbstractEdit {
	private app.linked.Graph g;
	
	TransactionBeginEdit(app.linked.Graph g) {
		this.g = g;
	}
	public void stop() {
		g.openTransaction();
	}
	public void release() {
		g.closeTransaction();
	}
}
