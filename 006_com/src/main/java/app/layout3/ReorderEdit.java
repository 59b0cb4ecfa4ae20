/*
 * Sets node as the parent of a node list and keeps the list's previous parent in node. Each stop
 * therefore swaps parents, and release repeats stop.
 */
package app.layout3;

import app.layout3.editor.GraphEditorHelper;
import app.linked.ElementList;
import app.linked.Node3;

class ReorderEdit extends AbstractEdit {
	final GraphEditorHelper ge;
	Node3 node;
	ElementList nodes;
	
	ReorderEdit(Node3 node, ElementList nodes, GraphEditorHelper ge) {
		this.node = node;
		this.nodes = nodes;
		this.ge = ge;
	}

	public void stop() {
		// The previous parent is read from the first node only, and it is restored for the whole
		// list.
		Node3 temp = ge.getParent(nodes.first());
		ge.setParent(nodes, node);
		node = temp;
	}

	public void release() {
		stop();
	}
}
