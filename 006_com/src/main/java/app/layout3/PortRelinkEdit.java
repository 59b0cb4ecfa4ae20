/*
 * Switches the realizer of a node: stop installs oldNode and release installs newNode.
 */
package app.layout3;

import app.linked.Node3;

class PortRelinkEdit extends AbstractEdit {
	NodeRealizer oldNode, newNode;
	private boolean copyData;
	
	PortRelinkEdit(NodeRealizer oldData, NodeRealizer newData, boolean copy) {
		copyData = copy;
		oldNode = oldData;
		newNode = newData;
	}

	public void stop() {
		// The node and its graph are found through the realizer that is currently installed.
		Node3 n = newNode.getDrawing();
		Graph g = (Graph) n.owner();
		// With copyData, the active flag of the outgoing realizer is copied onto the incoming one,
		// so that flag survives the swap.
		if (copyData)
			oldNode.setActive(newNode.isActive());
		g.setNodeRealizer(n, oldNode);
	}
	
	public void release() {
		Node3 n = oldNode.getDrawing();
		Graph g = (Graph) n.owner();
		if (copyData)
			newNode.setActive(oldNode.isActive());
		g.setNodeRealizer(n, newNode);
	}
}
