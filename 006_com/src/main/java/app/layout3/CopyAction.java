package app.layout3;

import app.layout.EdgeRouter;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * Action that copies the selected elements of the graph editor to the
 * clip board.
 *
 */
final class CopyAction extends AbstractAction implements PropertyChangeListener {
	private final GraphEditController owner;

	CopyAction(GraphEditController owner) {
		super("Copy");
		this.owner = owner;
		setEnabled(!owner.isSelectionEmpty());
		owner.addPropertyChangeListener2(this);
	}


	public void actionPerformed(ActionEvent ae) {
		final Graph g = owner.getViewGraph();
		g.firePreEvent();
		
		// The cursor is rewound after switchGraph, because copying moves it.
		NodeCursor cursor = g.selectedNodes();
		owner.switchGraph(g, cursor);

		cursor.toFirst();
		// The next paste lands one grid step away from the top-left corner of the copied nodes.
		Rectangle2D graphBounds = EdgeRouter.calculateBounds(g, cursor);

		// places the next paste next to the top-left corner of the copied elements
		owner.getPasteAction().putValue("PASTE_LOCATION",
				owner.getPasteLocation(graphBounds.getX(), graphBounds.getY()));
		g.firePostEvent();
		g.updateViews();
	}

	public void propertyChange(PropertyChangeEvent p) {
		if (p.getPropertyName().equals("selectionEmpty")) {
			setEnabled(p.getNewValue().equals(Boolean.FALSE));
		}
	}
}
