/*
 * Pastes the controller's clipboard graph into the current view's graph, possibly into a group
 * node, then selects the pasted nodes and their edges. The location comes from the stored
 * PASTE_LOCATION value, which CopyAction or an earlier paste sets. If that point is not visible,
 * the view point is used instead. The target group depends on the PASTE_TARGET_GROUP_POLICY value
 * or the controller's paste policy. After each paste the stored location is shifted so that
 * repeated pastes step apart. The enabled state follows the controller's empty property.
 */
package app.layout3;

import app.geom.Point2;
import app.layout3.group.GraphEditorHelper;
import app.linked.Cursor2;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * Action that pastes the clipboard contents into the graph of the current
 * view and selects the pasted elements.
 *
 */
final class PasteAction extends AbstractAction implements PropertyChangeListener {
	private final GraphEditController owner;

	PasteAction(GraphEditController owner) {
		super("Paste");
		this.owner = owner;
		setEnabled(!owner.isEmpty());
		owner.addPropertyChangeListener2(this);
	}

	public void actionPerformed(ActionEvent ae) {
        boolean debug = DiagramNode.debugFlag;
		// builder from current graph instance
		Graph builder = owner.getViewGraph();

		// prepare paste location
		Point2 pasteLocation = (Point2) getValue("PASTE_LOCATION");
		// No stored location falls back to a default-constructed point.
		if (pasteLocation == null) {
			pasteLocation = new Point2();
		}
		if (GraphEditController.viewOf(owner).getCurrentView() instanceof Canvas) {
			Canvas graphView = (Canvas) 
				GraphEditController.viewOf(owner).getCurrentView();
			// A location outside the visible rectangle is replaced by the canvas view point.
			if (!graphView.getVisibleRect().contains(pasteLocation.x,
					pasteLocation.y)) {
				pasteLocation = new Point2(graphView.getViewPoint()
						.getX(), graphView.getViewPoint().getY());
			}
		}

		// perform actual paste
		final int currentNodeCount = builder.nodeCount();
		// Stays null when no group qualifies, and pasteIntoGroup then pastes without reparenting.
		Node3 targetGroupNode = null;

		byte policy;
		// A Byte stored under this key overrides the controller's policy; any other value, or
		// none, uses the controller's.
		Object pasteTargetGroupPolicy = getValue("PASTE_TARGET_GROUP_POLICY");
		if (pasteTargetGroupPolicy instanceof Byte) {
			policy = (Byte) pasteTargetGroupPolicy;
			if (debug)
				policy = owner.getPastePolicy();
		} else {
			policy =  owner.getPastePolicy();
		}
		// Leaving targetFound goes straight to the paste with the current targetGroupNode.
		// POLICY_SELECTED falls out of the switch into the selected-group search, while
		// POLICY_ROOT and unknown values paste with no group.
		paste: {
			targetFound: {
				switch (policy) {
				case GraphEditController.POLICY_NEAREST: {
					Hit hit;
					hitCreated: {
						if (GraphEditController.viewOf(owner).getCurrentView() instanceof Canvas) {
							hit = new Hit((Canvas) GraphEditController.viewOf(owner).getCurrentView(),
									pasteLocation.getX(), pasteLocation.getY(), false, 4);
							if (!debug)
								break hitCreated;
						}
						hit = new Hit(builder, new EmptyElementIterator().collect(builder, 1),
								pasteLocation.getX(), pasteLocation.getY(), false);
					}
					GraphEditorHelper hierarchy = builder.getHierarchyManager();
					// The first hit node that the hierarchy reports as a group becomes the target.
					// Without a hierarchy or any hit node, no group is used.
					if (hierarchy != null && hit.hasHitNodes()) {
						Cursor2 nodes = hit.getHitNodes();
						do {
							if (!nodes.ok())
								break targetFound;
							Node3 candidate = (Node3) nodes.current();
							if (hierarchy.isGroupNode(candidate)) {
								targetGroupNode = candidate;
								break targetFound;
							}
							nodes.next();
						} while (!debug);
						break;
					}
					break targetFound;
				}
				case GraphEditController.POLICY_SELECTED:
					break;
				default:
					break targetFound;
				}

				// nearest selected group node, preferring those that contain the paste location
				double distance = Double.POSITIVE_INFINITY;
				// Becomes true once a selected group containing the location is found; only other
				// containing groups can then replace it.
				boolean masterGroupFound = false;
				GraphEditorHelper hierarchy = builder.getHierarchyManager();

				NodeCursor nodes = builder.selectedNodes();
				while (nodes.ok()) {
					Node3 candidate = nodes.node();
					if (debug)
						break paste;
					nextCandidate: {
						if (hierarchy != null && hierarchy.isGroupNode(candidate)) {
							DiagramNode r = builder.getRealizer(candidate);
							if (masterGroupFound) {
								if (!r.contains(pasteLocation.getX(), pasteLocation.getY()))
									break nextCandidate;
								// Among containing groups the one with the closer center wins. For
								// example, one centered 5 away replaces one centered 8 away.
								double sqd = pasteLocation.distance(r.getCenterX(), r.getCenterY());
								if (!(distance > sqd))
									break nextCandidate;
								distance = sqd;
								targetGroupNode = candidate;
								if (!debug)
									break nextCandidate;
							}
							// The first containing group replaces any non-containing candidate,
							// whatever its distance.
							if (r.contains(pasteLocation.getX(), pasteLocation.getY())) {
								distance = pasteLocation.distance(r.getCenterX(), r.getCenterY());
								targetGroupNode = candidate;
								masterGroupFound = true;
								if (!debug)
									break nextCandidate;
							}
							// Before any containing group appears, the selected group with the
							// nearest center is kept.
							double sqd = pasteLocation.distance(r.getCenterX(), r.getCenterY());
							if (distance > sqd) {
								distance = sqd;
								targetGroupNode = candidate;
							}
						}
					}
					nodes.next();
					if (debug)
						break;
				}
			}
			owner.pasteIntoGroupAt(builder, targetGroupNode,
					pasteLocation.getX(), pasteLocation.getY());
			// Clears the old selection so that only the pasted elements end up selected.
			builder.unselectAll();
		}
		// select the pasted nodes and their edges
		final NodeCursor top = builder.nodes();
		// Selects the last (nodeCount minus currentNodeCount) nodes, for example the last three
		// when 10 grew to 13. This relies on pasted nodes being appended at the end.
		top.toLast();
		int sz = currentNodeCount;
		while (builder.nodeCount() > sz) {
			builder.setSelected(top.node(), true);
			builder.setEdgesSelected(top.node().edges(), true);
			++sz;
			top.prev();
			if (debug)
				return;
			if (debug)
				break;
		}
		// Offsets the next paste by the grid size, or by 10 without a Canvas.
		putValue("PASTE_LOCATION", owner.getPasteLocation(
				pasteLocation.x, pasteLocation.y));
		builder.updateViews();
	}

	public void propertyChange(PropertyChangeEvent p) {
		// Enabled only while the clipboard graph holds nodes.
		if (p.getPropertyName().equals("empty")) {
			setEnabled(!owner.isEmpty());
		}
	}
}
