/*
 * Clears the owning drop support's stored drop listener when a drag started with a custom listener
 * ends.
 */
package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class DropEndClearer extends DragSourceAdapter {

	private final DropSupport owner;
	
	DropEndClearer(DropSupport owner) {
		this.owner=owner;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		DropSupport.assignDropListener(owner, null);
	}
}
