/*
 * Collapses selection and graph change events into onUpdateComplete calls, deferring them while a
 * batch is open. batchDepth counts the open batches and pendingUpdate records that a change
 * arrived. The hook fires at depth zero, either at once or when the outermost batch closes.
 */
package app.layout3;

import app.graph.GraphEvent;
import app.linked.UndoEdit;

public class GraphChangeAdapter implements UndoEdit, SelectionListener {
	
	int batchDepth = 0;
	boolean pendingUpdate = false;

	public void onSelectionChanged(SelectionEvent selectionEvent) {
		pendingUpdate = true;
		if (batchDepth == 0) {
			onUpdateComplete( selectionEvent.getGraph());
			pendingUpdate = false;
		}
	}

	public void onGraphEvent(GraphEvent graphEvent) {
		boolean debug = DiagramNode.debugFlag;
		switch (graphEvent.getType()) {
		case 12:
			// start of a batch of changes
			batchDepth++;
			if (!debug)
				break;
		// For example begin, change, begin, end leaves depth 1 with no call; the final end reaches
		// 0 and fires once.
		case 13:
			// end of a batch of changes
			batchDepth--;
			if (!pendingUpdate || batchDepth != 0)
				break;
			onUpdateComplete( (Graph)graphEvent.getData());
			pendingUpdate = false;
			if (!debug)
				break;
		case 0:
		case 1:
		case 3:
		case 5:
		case 6:
		case 7:
		case 10:
		case 11:
			pendingUpdate = true;
			if (batchDepth == 0) {
				onUpdateComplete( (Graph)graphEvent.getData());
				pendingUpdate = false;
			}
			break;
		}
	}

	protected void onUpdateComplete( Graph graph) {
	}
}
