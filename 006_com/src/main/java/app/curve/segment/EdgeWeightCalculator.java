/*
 * prepare creates a per-node double store sized to the node count, release drops it, and
 * getEdgeWeight reads it in between; outside that window the store is null. computeEdgeWeights
 * first maps edges inside chains of type-1 nodes to the edge at the chain's non-type-1 end. It
 * then walks each layer pair by pair, and for adjacent compatible nodes whose chains meet at one
 * node, it stores the gap between the two edges' extent a-values on the left node.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.TypedStore;
import graph.transform.DataFactory;

/**
 * Computes for each node a distance to its next node in the layer,
 * derived from the port offsets of edges that lead to or come from
 * a common node.
 */
class EdgeWeightCalculator implements LayoutContext {

	double weight;
	private TypedStore cache;
	
	public EdgeWeightCalculator() {
	}
	
	/**
	 * @param weight the weight to set
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}
	
	public void prepare(LayoutGraph graph, SegmentView layerConfig, LayoutInfo layerContext) {
		cache = DataFactory.createDoubleStore(new double[graph.nodeCount()]);

		computeEdgeWeights(graph, layerConfig, layerContext, cache);
	}
	
	public void release(LayoutGraph graph, SegmentView layerConfig, LayoutInfo layerContext) {
		cache = null;
	}

	private void computeEdgeWeights(LayoutGraph graph, SegmentView layerConfig, LayoutInfo layerContext, TypedStore cache) {
		
		// Both arrays start with each edge mapped to itself, so edges outside any chain keep their
		// own entry.
		Edge[] eRight = new Edge[graph.edgeCount()];
		Edge[] eBottom = new Edge[graph.edgeCount()];
		
		for(EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
			eRight[ec.edge().index()] = ec.edge();
			eBottom[ec.edge().index()] = ec.edge();
		}
		
		/*
		 * Map the edges of chains of type 1 nodes to the edge at the
		 * other node where the chain starts or ends.
		 */
		for(int ind = 0; ind < layerConfig.size(); ind++) {
			for(ListCell cell = layerConfig.get(ind).nodes().firstCell(); cell != null; cell = cell.next()) {
				Node3 n = (Node3) cell.value();
				// Every layered node starts at -1, which remains its value when no adjacent pair
				// matches; nodes in no layer keep the array's initial 0.
				cache.setDouble(n, -1);

				if(layerContext.getNodeInfo(n).type() != 1) {
					// Walking back through type-1 nodes along first in-edges maps each chain edge
					// in eBottom to edge e entering n. The forward walk maps chain edges in eRight
					// to the edge leaving n. Each type-1 node met must have an in-edge or out-edge
					// respectively.
					for(Edge e = n.firstIn(); e != null; e = e.nextIn()) {
						Node3 fP1 = e.source();
						while(layerContext.getNodeInfo(fP1).type() == 1) {
							Edge chained = fP1.firstIn();
							eBottom[chained.index()] = e;
							fP1 = chained.source();
						}
					}
					for(Edge e = n.firstOut(); e != null; e = e.nextOut()) {
						Node3 fP2 = e.target();
						while(layerContext.getNodeInfo(fP2).type() == 1) {
							Edge chained = fP2.firstOut();
							eRight[chained.index()] = e;
							fP2 = chained.target();
						}
					}
				}
			}
		}

		for(int ind = 0; ind < layerConfig.size(); ind++) {
			ListCell cell = layerConfig.get(ind).nodes().firstCell();
			if(cell == null) {
				continue;
			}
			Node3 n2 = (Node3) cell.value();
			NodeData d = layerContext.getNodeInfo(n2);
			for(ListCell cell2 = cell.next(); cell2 != null; cell2 = cell2.next()) {
				Node3 n3 = (Node3) cell2.value();
				NodeData d2 = layerContext.getNodeInfo(n3);
				if(areCompatibleTypes(d2, d)) {

					boolean adapted = false;
					
					// When both nodes have one in-edge, eRight leads to the edges leaving each
					// chain's head; if those share a source, the gap is stored on n2. For example,
					// a-values 10 and 25 give 15.
					if(n3.inDegree() == 1 && n2.inDegree() == 1) {
						Edge gi1 = n2.firstIn();
						Edge gi2 = n3.firstIn();
						Edge pr0 = eRight[gi1.index()];
						Edge pr1 = eRight[gi2.index()];
						if(pr0.source() == pr1.source()) {
							double w = Math.abs(graph.getHorizontalExtent(pr0).a - graph
									.getHorizontalExtent(pr1).a);
							cache.setDouble(n2, w);
							adapted = true;
						}
					}

					// The same test is run on out-edges through eBottom using vertical extents;
					// when the in-edge case stored nothing, this gap is stored instead.
					if(n3.outDegree() == 1 && n2.outDegree() == 1) {

						Edge go1 = n2.firstOut();
						Edge go2 = n3.firstOut();
						Edge pr0 = eBottom[go1.index()];
						Edge pr1 = eBottom[go2.index()];
						if(pr0.target() == pr1.target()) {
							double w = Math.abs(graph.getVerticalExtent(pr0).a - graph
									.getVerticalExtent(pr1).a);
							if(adapted) {
								double min = cache.getDouble(n2);
								w = Math.max(w, min);
								if(w < min) {
									cache.setDouble(n2, w);
								}
							} else {
								cache.setDouble(n2, w);
							}
						}
					}
				}

				// The pair slides one step, so each value belongs to the left node of a pair and
				// the last node of a layer keeps -1.
				n2 = n3;
				d = d2;
			}
		}
	}

	/**
	 * Compatible only when both types are among 1, 2, 3, 8 and 9.
	 */
	private boolean areCompatibleTypes(NodeData d2, NodeData d) {
		switch (d2.type()) {
			case 8:
			case 1:
			case 2:
			case 3:
			case 9:
				break;
			default:
				return false;
		}

		switch (d.type()) {
			case 8:
			case 1:
			case 2:
			case 3:
			case 9:
				break;
			default:
				return false;
		}
		
		return true;
	}
	
	/**
	 * The result depends only on node1's stored value; node2 is only checked for null, and either
	 * being null gives 0.
	 */
	public double getEdgeWeight(LayoutGraph graph, Layer node, LayoutInfo layerContext, Node3 node1, Node3 node2) {
		if(node1 == null || node2 == null) {
			return 0;
		}
		
		return cache.getDouble(node1);
	}

}
