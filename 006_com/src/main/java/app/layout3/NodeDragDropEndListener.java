package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * A {@link DragSourceAdapter} that resets the owner's references if the
 * given node is still the dragged object.
 */
class NodeDragDropEndListener extends DragSourceAdapter {
    private final DropSupport owner;
	private final DiagramNode node;
	
	NodeDragDropEndListener(DropSupport owner, DiagramNode node) {
		this.owner=owner;
		this.node=node;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Clears nothing if another drag has replaced the dragged object since this node's drag
		// began.
		if(DropSupport.getDraggedObject(owner) == node) {
			DropSupport.assignDraggedObject(owner, null);
			DropSupport.assignDropListener(owner, null);
		}
	}
}
