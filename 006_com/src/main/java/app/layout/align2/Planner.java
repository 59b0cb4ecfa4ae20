package app.layout.align2;

import app.curve.segment.Dispatcher;
import app.curve.segment.ElementLookup;
import app.curve.segment.SegmentView;
import app.curve.segment.Solver;
import app.layout.LayoutGraph;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.GraphPartitions;
import graph.centrality.Partitioner;

/**
Assigns nodes to layers and removes the edges that point to a lower layer.
*/

public class Planner implements Solver, NodeMap {

	// data provider key; the nodes it includes are used as layering seeds
	public static final Object seedKey = new Object();

	/**
	 * Returns the number of layers, or 0 for an empty graph; fills layer for every node and
	 * refills intraEdges with the edges it removes.
	 */
	public int assign(LayoutGraph g, TypedStore layer, EdgeList intraEdges) {
		if (g.isEmpty()) {
			return 0;
		}
		ElementList seeds;
		DataProvider assigner = g.getDataProvider(seedKey);
		if (assigner != null) {
			seeds = new ElementList();
			for (NodeCursor v = g.nodes(); v.ok(); v.next()) {
				if (assigner.includes(v.node())) {
					seeds.add(v.node());
				}
			}
		} else {
			seeds = null;
		}
		// An empty seed set is treated like no provider, so at least one seed exists per
		// component.
		if (seeds == null || seeds.isEmpty()) {
			// outer loop for disconnected graph
			seeds = new ElementList();
			for (ElementList component : GraphPartitions.findComponents(g)) {
				// Add the roots of the component.
				boolean foundRoot = false;
				for (NodeCursor w = component.cursor(); w.ok(); w.next()) {
					if (w.node().inDegree() == 0) {
						seeds.add(w.node());
						foundRoot = true;
					}
				}
				// A component with no node of in-degree 0 is all cycles, so its first node becomes
				// the seed.
				if (!foundRoot) {
					seeds.add(component.first());
				}
			}
		}
		// assign layers, then remove edges whose source lies in a higher layer than their target
		ElementList[] partition = Partitioner.partition(g, seeds, layer);
		// intraEdges is cleared first, so it holds only the edges removed by this call.
		intraEdges.clear();
		for (EdgeCursor e = g.edges(); e.ok(); e.next()) {
			Edge f = e.edge();
			// Edges within one layer stay in the graph; only edges from a higher to a lower layer
			// are removed.
			if (layer.getInt(f.source()) > layer.getInt(f.target())) {
				intraEdges.add(f);
				g.removeEdge(f);
			}
		}
		return partition.length;
	}

	public void dispatch(LayoutGraph g, SegmentView sv, ElementLookup pl) {
		new Dispatcher(this).dispatch(g, sv, pl);
	}

}
