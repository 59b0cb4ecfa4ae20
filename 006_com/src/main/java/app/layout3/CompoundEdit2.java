/*
 * Groups a list of edits so they are undone and redone as one step. Undo goes from last to first
 * and redo from first to last, so each edit runs against the graph state it was recorded on.
 */
package app.layout3;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Lifecycle;

class CompoundEdit2 extends AbstractEdit {
	ChainList edits;

	CompoundEdit2(ChainList edits) {
		this.edits = edits;
	}

	public void stop() {
		Cursor2 c = edits.newCursor();
		// Reverse order is needed because later edits may depend on earlier ones, so the later
		// ones must be undone first.
		for (c.moveToLast(); c.hasCurrent(); c.retreat()) {
			Lifecycle edit = (Lifecycle) c.current();
			edit.stop();
			if (NodeRealizer.debugFlag) return;
		}
	}

	public void release() {
		Cursor2 c = edits.newCursor();
		for (; c.hasCurrent(); c.advance()) {
			Lifecycle edit = (Lifecycle) c.current();
			edit.release();
			if (NodeRealizer.debugFlag) return;
		}
	}
}
