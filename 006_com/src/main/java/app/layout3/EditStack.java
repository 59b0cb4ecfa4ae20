/*
 * Wraps a BoundedStack of edits with a default limit of 40 and runs the edits it pops. Undo calls
 * stop on the popped undo edit and redo calls release on the popped redo edit. The limit, the
 * getState call and the contains call all pass straight to the bounded stack.
 */
package app.layout3;

import app.linked.BoundedStack;
import app.linked.Lifecycle;

class EditStack {
	final static int DEFAULT_LIMIT = 40;
	
	BoundedStack stack;
	
	public EditStack() {
		stack = new BoundedStack();
		stack.setLimit(DEFAULT_LIMIT);
	}

	public void setLimit(int limit) {
		stack.setLimit(limit);
	}
	
	public int getLimit() {
		return stack.getLimit();
	}
	
	public void push(Lifecycle edit) {
		stack.push(edit);
	}
	
	public boolean canUndo() {
		return stack.canUndo();
	}
	
	public boolean canRedo() {
		return stack.canRedo();
	}

	public void undo() {
		Lifecycle edit = (Lifecycle) stack.popUndo();
		// When the pop returns null, no edit runs.
		if (edit != null) {
			edit.stop();
		}
	}
	
	public void redo() {
		Lifecycle edit = (Lifecycle) stack.popRedo();
		if (edit != null) {
			edit.release();
		}
	}

	public Object getState() {
		return stack.getState();
	}
	
	public boolean contains(Object state) {
		return stack.contains(state);
	}

}
