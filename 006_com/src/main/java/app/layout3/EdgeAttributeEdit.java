/*
 * Toggles an edge between keeping its endpoints and having them cleared through the editor helper.
 * The removed pair is kept in oldStart and oldEnd for the reverse step. The constructor fixes
 * ownsAttributes, and that decides which direction stop takes; release takes the other.
 */
package app.layout3;

import app.layout3.editor.GraphEditorHelper;
import app.linked.Edge;
import app.linked.Node3;

class EdgeAttributeEdit extends AbstractEdit {
	Edge edge;
	Node3 oldStart, oldEnd;
	boolean ownsAttributes;
	
	app.linked.Graph graph;
	
	app.linked.Graph otherGraph;
	private final GraphEditorHelper ge;

	public EdgeAttributeEdit(app.linked.Graph graph, Edge edge, boolean ownsAttributes, GraphEditorHelper ge) {
		this.graph = graph;
		this.edge = edge;
		this.ownsAttributes = ownsAttributes;
		this.ge = ge;
		// Endpoints are captured here only when stop will restore them. Otherwise stop captures
		// them itself before clearing.
		if (ownsAttributes) {
			oldStart = ge.getSource(edge);
			oldEnd = ge.getTarget(edge);
		}
	}
		
	public void stop() {
		if (ownsAttributes) {
			ge.setEndpoints(edge, oldStart, oldEnd);
			if (!NodeRealizer.debugFlag) return;
		}
		oldStart = ge.getSource(edge);
		oldEnd = ge.getTarget(edge);
		ge.clearEndpoints(edge);		

	}
		
	/**
	 * Mirrors stop. With ownsAttributes it saves the endpoints and then clears them; without it,
	 * it restores the pair that stop saved.
	 */
	public void release() {
		if (ownsAttributes) {
			oldStart = ge.getSource(edge);
			oldEnd = ge.getTarget(edge); 
			ge.clearEndpoints(edge);
			if (!NodeRealizer.debugFlag) return;
		}
		ge.setEndpoints(edge, oldStart, oldEnd);
	}
}
