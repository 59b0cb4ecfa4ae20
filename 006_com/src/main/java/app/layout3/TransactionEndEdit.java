/*
 * Closes the graph's transaction on stop and opens it on release. finishBatch places it first in a
 * compound edit, matching TransactionBeginEdit at the other end.
 */
package app.layout3;

class TransactionEndEdit extends AbstractEdit {
	private app.linked.Graph g;
	
	TransactionEndEdit(app.linked.Graph g) {
		this.g = g;
	}
	public void stop() {
		g.closeTransaction();
	}
	public void release() {
		g.openTransaction();
	}
}
