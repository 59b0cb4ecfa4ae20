/*
 * Clears the owning drop support's stored drop listener when a custom-listener drag ends, whatever
 * the drop result.
 */
package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

class DropEndResetter extends DragSourceAdapter{

	private final DropSupport owner;
	
	DropEndResetter(DropSupport owner) {
		this.owner=owner;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		DropSupport.assignDropListener(owner, null);
	}
}
