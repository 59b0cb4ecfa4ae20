package app.layout3;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * A {@link DragSourceAdapter} that resets the owner's references if the
 * given node is still the dragged object.
 */
class NodeDragEndListener extends DragSourceAdapter {
    private final DropSupport owner;
	private final DiagramNode node;
	
	NodeDragEndListener(DropSupport owner, DiagramNode node) {
		this.owner=owner;
		this.node=node;
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// The identity check keeps a newer drag's references intact when this older drag ends
		// afterwards.
		if(DropSupport.getDraggedObject(owner) == node) {
			DropSupport.assignDraggedObject(owner, null);
			DropSupport.assignDropListener(owner, null);
		}
	}
}
