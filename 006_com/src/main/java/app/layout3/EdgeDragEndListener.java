package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * A {@link DragSourceAdapter} that resets the owner's references if the
 * given edge is still the dragged object.
 */
class EdgeDragEndListener extends DragSourceAdapter {
    private final DropSupport owner;
	private final EdgeRealizer edge;
	
	EdgeDragEndListener(DropSupport owner, EdgeRealizer edge) {
		this.owner=owner;
		this.edge=edge;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// The identity check keeps a newer drag's references intact when this older drag ends
		// afterwards.
		if(DropSupport.getDraggedObject(owner) == edge) {
			DropSupport.assignDraggedObject(owner, null);
			DropSupport.assignDropListener(owner, null);
		}
	}
}
