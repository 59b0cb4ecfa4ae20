/*
 * Takes a copy of the realizer of each given node and edge and swaps the copies back in on undo.
 * Stop saves the live realizers in redoSnapshots and installs the snapshots; release reinstalls
 * the saved live ones. Release uses redoSnapshots, which only stop creates, so stop must run
 * first. With keepAttributes, the live node active flag or edge data is carried over at each swap,
 * so only the rest of the realizer state is reverted.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.util.Enumeration;
import java.util.Hashtable;

class SnapshotEdit extends AbstractEdit {
	Hashtable snapshots, redoSnapshots;
	private boolean keepAttributes;
	Graph graph;
	
	SnapshotEdit(Graph graph, NodeCursor nodes, EdgeCursor edges, boolean keepAttributes) {
		this.keepAttributes = keepAttributes;
		this.graph = graph;
		// Capacity is twice the element count. For example, 3 nodes and 2 edges give 10 slots for
		// 5 entries, which stays under Hashtable's 0.75 load factor.
		int by2 = 2;
		int size1 = nodes == null ? 0 : nodes.size(), size2 = edges == null ? 0 : edges.size();
		int size = by2 * (size1 + size2);
		snapshots = new Hashtable(size);
		if (nodes != null) {
			while (nodes.valid()) {
				// The result of duplicate is stored under its node; the edge loop below stores the
				// result of cloneRealizer the same way.
				snapshots.put(nodes.node(), graph.getNodeRealizer(nodes.node()).duplicate());
				nodes.next();
				if (NodeRealizer.debugFlag) return;
			}
		}
		if (edges != null) {
			while (edges.valid()) {
				snapshots.put(edges.edge(), graph.getEdgeRealizer(edges.edge()).cloneRealizer());
				edges.next();
				if (NodeRealizer.debugFlag) return;
			}
		}
	}
	
	public void stop() {
		// Created on the first stop only. Later stops overwrite its entries with the realizers
		// that are live at that time.
		if (redoSnapshots == null) {
			redoSnapshots = new Hashtable(snapshots.size());
		}
		for (Enumeration e = snapshots.keys(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Node3) {
				NodeRealizer redoData = graph.getNodeRealizer((Node3) o);
				redoSnapshots.put(o, redoData);
				NodeRealizer newData = (NodeRealizer) snapshots.get(o);
				// Carries the live active flag onto the restored realizer, so undo leaves that
				// flag as it is now.
				if (keepAttributes)
					newData.setActive(redoData.isActive());
				graph.setNodeRealizer((Node3) o, newData);
				if (!NodeRealizer.debugFlag) continue;
			}
			if (o instanceof Edge) {
				EdgeRealizer redoData = graph.getEdgeRealizer((Edge) o);
				redoSnapshots.put(o, redoData);
				EdgeRealizer newData = (EdgeRealizer) snapshots.get(o);
				if (keepAttributes)
					newData.setData(redoData.getData());
				graph.setEdgeRealizer((Edge) o, newData);
				if (NodeRealizer.debugFlag) return;
				continue;
			}
		}
	}
	public void release() {
		// Reinstalls the realizers that stop displaced. The snapshots table keeps its objects, so
		// the next stop restores them again.
		for (Enumeration e = redoSnapshots.keys(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (o instanceof Node3) {
				NodeRealizer originalData = graph.getNodeRealizer((Node3) o);
				NodeRealizer newData = (NodeRealizer) redoSnapshots.get(o);
				if (keepAttributes)
					newData.setActive(originalData.isActive());
				graph.setNodeRealizer((Node3) o, newData);
				if (!NodeRealizer.debugFlag) continue;
			}
			if (o instanceof Edge) {
				EdgeRealizer originalData = graph.getEdgeRealizer((Edge) o);
				EdgeRealizer newData = (EdgeRealizer) redoSnapshots.get(o);
				if (keepAttributes)
					newData.setData(originalData.getData());
				graph.setEdgeRealizer((Edge) o, newData);
				if (NodeRealizer.debugFlag) return;
			}
		}
	}
}
