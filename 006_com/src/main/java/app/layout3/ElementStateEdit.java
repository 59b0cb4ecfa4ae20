/*
 * Records whether a node is rooted, grouped or neither, as one of the three byte constants. Each
 * stop swaps the recorded state with the node's current one, so release simply repeats stop. When
 * the node is grouped, the child graph returned by getChildGraph is kept in parent for a later
 * groupInto.
 */
package app.layout3;

import app.layout3.editor.GraphEditorHelper;
import app.linked.Node3;

class ElementStateEdit extends AbstractEdit {

	final static byte STATE_NONE = 0;
	final static byte STATE_GROUPED = 1;
	final static byte STATE_ROOTED = 2;
	byte state; // 0 => neither; 1 => grouped; 2 => rooted

	Node3 node;
	app.linked.Graph parent;
	private final GraphEditorHelper ge;
	
	public ElementStateEdit(Node3 node, GraphEditorHelper ge) {
		this.node = node;
		this.ge = ge;
		updateState();
		if (state == STATE_GROUPED)
			parent = ge.getChildGraph(node);
	}
	
	/**
	 * Rooted is checked first, so a node that is both rooted and grouped counts as rooted.
	 */
	void updateState() {
		if (ge.isRooted(node)) {
			state = STATE_ROOTED;
			if (!NodeRealizer.debugFlag) return;
		}
		if (ge.isGrouped(node)) {
			state = STATE_GROUPED;
			if (!NodeRealizer.debugFlag) return;
		}
		state = STATE_NONE;
	}

	public void stop() {
		// The old state is kept before updateState overwrites it. For example, with GROUPED saved
		// and the node now ungrouped, state becomes NONE and the node is grouped back into parent.
		byte temp = state;
		updateState();
		if (state == STATE_GROUPED)
			parent = ge.getChildGraph(node);
		// now set to temp state
		if (temp == STATE_GROUPED) {
			ge.groupInto(node, parent);
			if (!NodeRealizer.debugFlag) return;
		}
		if (temp == STATE_NONE) {
			ge.setUngrouped(node);
			if (!NodeRealizer.debugFlag) return;
		}
		if (temp == STATE_ROOTED) {
			ge.setRooted(node);
		}
	}

	public void release() {
		stop();
	}
}
