/*
 * Removes the selected nodes of the current view's graph after copying them into the controller's
 * clipboard graph, then refreshes the views. The removal sits between pre and post events. The
 * action is enabled only while the controller reports a non-empty selection, and it tracks the
 * selectionEmpty property to stay in step.
 */
package app.layout3;

import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * Action that removes the selected elements from the graph edittor and places
 * them on the clipboard.
 *
 */
final class CutAction extends AbstractAction implements PropertyChangeListener {
	private final GraphEditController owner;

	CutAction(GraphEditController owner) {
		super("Cut");
		this.owner = owner;
		setEnabled(!owner.isSelectionEmpty());
		owner.addPropertyChangeListener2(this);
	}

	public void actionPerformed(ActionEvent ae) {
        boolean debug = DiagramNode.debugFlag;
		final Graph g = owner.getViewGraph();
		g.firePreEvent();
		// The copy runs before any removal so the copier still finds the selected nodes in g.
		owner.switchGraph(g, g.selectedNodes());
		for (final NodeCursor cursor = g.selectedNodes(); cursor.ok(); cursor.next()) {
			g.removeNode(cursor.node());
			if (debug)
				return;
			if (debug)
				break;
		}
		g.firePostEvent();
		g.updateViews();
	}

	public void propertyChange(PropertyChangeEvent p) {
		if (p.getPropertyName().equals("selectionEmpty")) {
			setEnabled(p.getNewValue().equals(Boolean.FALSE));
		}
	}
}
