package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * A {@link DragSourceAdapter} that resets the owner's references if the
 * given edge is still the dragged object.
 */
class EdgeDragDropEndListener extends DragSourceAdapter {
    private final DropSupport owner;
	private final EdgeRealizer edge;
	
	EdgeDragDropEndListener(DropSupport owner, EdgeRealizer edge) {
		this.owner=owner;
		this.edge=edge;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Clears nothing if another drag has replaced the dragged object since this edge's drag
		// began.
		if(DropSupport.getDraggedObject(owner) == edge) {
			DropSupport.assignDraggedObject(owner, null);
			DropSupport.assignDropListener(owner, null);
		}
	}
}
