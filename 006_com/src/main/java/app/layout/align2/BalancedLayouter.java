/*
 * Places the nodes of an already layered graph horizontally, then shifts them toward the median of
 * their neighbours. placeNodes groups runs of pass-through nodes (exactly one in-edge and one
 * out-edge) into chains, each chain becoming one node of a helper graph whose edges follow the
 * left-to-right order inside every layer. Chains are placed in topological order of that helper
 * graph, and each layer keeps its own next free x, so all nodes of a chain share one center x and
 * form a vertical line. balanceLayers then runs three downward and upward sweeps that only move
 * nodes right.
 */
package app.layout.align2;

import app.centrality.NodeOrder;
import app.geom.Point2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.Console2;

public class BalancedLayouter extends AbstractOverheadPage
{

	protected void placeNodes(ElementList[] l, DataProvider layerID)
	{
		initializeLayers(graph, l);
		Graph dummyLayering = new Graph();
		TypedStore map = dummyLayering.createNodeMap();

		createDummyChains(graph, l, dummyLayering, map);
		// Helper edges run from each chain to the chain on its right in a layer, so this order
		// reaches a chain only after every chain left of it.
		ElementList dfs = NodeOrder.topologicalOrder(dummyLayering);

		// positions[k] is the next free left x in layer k; every layer starts at 0.
		double[] positions = new double[l.length];
		for(NodeCursor nc = dfs.cursor(); nc.ok(); nc.next())
		{
			ElementList chain = (ElementList)map.getObject(nc.node());

			// x becomes the smallest center at which every chain node clears the occupied part of
			// its layer, e.g. free x 0 and width 40 give 20.
			double x = 0;
			for(NodeCursor nc2 = chain.cursor(); nc2.ok(); nc2.next())
			{
				Node3 n = nc2.node();
				x = Math.max(positions[layerID.getInt(n)]
					+ graph.getWidth(n) / 2, x);
			}

			for(NodeCursor nc2 = chain.cursor(); nc2.ok(); nc2.next())
			{
				Node3 n = nc2.node();
				graph.setCenter(n, x, graph.getCenterY(n));
				// With center 20, width 40 and spacing 10, the layer's next free x becomes 20 + 20
				// + 10 = 50.
				positions[layerID.getInt(n)] =
					x + graph.getWidth(n) / 2 + spacing;
			}
		}

		//balance layout
		balanceLayers(l);
	}


	/** Groups chains of pass-through nodes and orders the chains of
	 * each layer in a separate graph, one node per chain.
	 */
	void createDummyChains(
		Graph layeringGraph,
		ElementList[] layers,
		Graph overheadGraph,
		TypedStore chains)
	{
		// Maps each original node to the helper node of its chain; it is released at the end of
		// the method.
		TypedStore dummyMap = layeringGraph.createNodeMap();

		for(NodeCursor nc = layeringGraph.nodes(); nc.ok(); nc.next())
		{
			Node3 node = nc.node();
			boolean isDummy = isPassThrough(node);
			if (isDummy)
			{
				if (dummyMap.getObject(node) != null)
				{
					//node has been processed already, go to next node
					continue;
				}

				//otherwise, create new chain
				ElementList chain = new ElementList();
				chain.add(node);

				Node3 last;
				Node3 dummy = overheadGraph.createNode();
				dummyMap.setObject(node, dummy);
				// Walks up through pass-through predecessors, then down through successors, so the
				// chain list stays in edge order from top to bottom.
				last = node.firstInEdge().source();
				while(isPassThrough(last))
				{
					dummyMap.setObject(last, dummy);
					chain.addFirst(last);
					last = last.firstInEdge().source();
				}
				last = node.firstOutEdge().target();
				while(isPassThrough(last))
				{
					dummyMap.setObject(last, dummy);
					chain.addLast(last);
					last = last.firstOutEdge().target();
				}
				chains.setObject(dummy, chain);
			}
			else
			{
				Node3 dummy = overheadGraph.createNode();
				ElementList chain = new ElementList();
				chain.add(node);
				chains.setObject(dummy, chain);

				dummyMap.setObject(node, dummy);
			}
		}

		// Holds each helper node's 1-based position in the last layer that contained it; 0 means
		// that chain has not appeared in any layer yet.
		int[] orderIn = new int[layeringGraph.nodeCount()];
		for(int layer = 0; layer < layers.length; layer++)
		{
			ElementList layerNodes = layers[layer];
			int maxDepth = 0;

			for(NodeCursor nc = layerNodes.cursor(); nc.ok(); nc.next())
			{
				Node3 node = nc.node();
				Node3 dummy = (Node3)dummyMap.getObject(node);
				int orderInIdx = orderIn[dummy.index()];

				//chain has not been ordered yet
				if(orderInIdx == 0)
				{
					continue;
				}

				// The chain stood left of a chain already seen in this layer. Example: chains at
				// positions 1 and 2 appear here in swapped order, so 1 < maxDepth 2. Without the
				// split the helper graph would get edges both ways between them.
				if(orderInIdx < maxDepth)
				{
					Node3 newDummy = overheadGraph.createNode();
					ElementList oldChain =
						(ElementList)chains.getObject(dummy);
					ElementList chain = new ElementList();
					chains.setObject(newDummy, chain);

					Node3 n2 = node;
					while (isPassThrough(n2))
					{
						dummyMap.setObject(n2, newDummy);
						chain.addLast(n2);
						// The nodes moved here lie below this layer, which is the tail of the old
						// chain, so dropping its last cell once per moved node keeps both chains
						// disjoint.
						oldChain.removeLast();
						n2 = n2.firstOutEdge().target();
					}

					//maxDepth does not change!
				}
				else
				{
					maxDepth = orderInIdx;
				}
			}

			Node3 lastDummy = null;
			int prevDepth = 1;
			for(NodeCursor nc = layerNodes.cursor(); nc.ok(); nc.next())
			{
				Node3 n2 = nc.node();
				Node3 dummy2 = (Node3)dummyMap.getObject(n2);
				// Overwrites positions with this layer's order, including split chains, for the
				// comparison at the next layer.
				orderIn[dummy2.index()] = prevDepth++;

				//create edges between dummy nodes
				if (lastDummy != null)
				{
					// Two chains can be neighbours in several layers; only one helper edge is
					// created between them.
					Edge e = lastDummy.getEdgeTo(dummy2);
					if (e == null)
					{
						overheadGraph.createEdge(lastDummy, dummy2);
					}
				}
				lastDummy = dummy2;
			}
		}

		layeringGraph.disposeNodeMap(dummyMap);
	}


	private boolean isPassThrough(Node3 node)
	{
		if(node.inDegree() == 1
			&& node.outDegree() == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Moves the nodes towards the median of their neighbours.
	 * @param l the layers
	 */
	void balanceLayers(ElementList[] l)
	{
		Console2.debug(this, "balanceLayout");

		//sort edges in nodes
		NodeDComparator dComp = new NodeDComparator(this);
		NodeCComparator cComp = new NodeCComparator(this);
		// Out-edges are sorted by target x and in-edges by source x, so neighbour lists follow
		// left-to-right order for medianX.
		for(NodeCursor nc = graph.nodes();
			nc.ok();
			nc.next())
		{
			Node3 node = nc.node();
			node.sortOutEdges(dComp);
			node.sortInEdges(cComp);
		}

		//The iterations
		for(int iter = 0; iter < 3; iter++)
		{
			double upperLimitX;
			NodeCursor nc = null;
			NodeCursor nc2 = null;

			// first layer to last
			for(int layer = 0; layer < l.length - 1; layer++)
			{
				upperLimitX = Double.MAX_VALUE;
				nc = l[layer].cursor();
				Console2.debug(this, "ROW : " + layer);
				nc2 = nc;
				// nc2 is the same cursor as nc, so the loop runs from the rightmost node to the
				// leftmost.
				for(nc2.toLast(); nc.ok(); nc.prev())
				{
					Node3 node = nc.node();

					Console2.debug(this, "balancing node " + node +
						" old centerX = " + graph.getCenter(node).getX());

					if(!isPassThrough(node))
					{
						//change node position
						double medianX = medianX(node, node.successors()) -
							graph.getWidth(node) / 2;
						Console2.debug(this, "medianX = " + medianX +
							"  upperLimitX = "+upperLimitX);

						// The result is a left x, not a center. Example: median center 100, width
						// 20, current x 50, limit 80 gives max(50, min(90, 60)) = 60; nodes never
						// move left.
						double newXCenter = Math.max(graph.getX(node),
							Math.min(medianX, upperLimitX -
								graph.getWidth(node)));
						Console2.debug(this, "node " + node +
							" previous posX = " + graph.getX(node)
							+ " freshX = " + newXCenter);
						graph.setLocation(node,
							new Point2(newXCenter,
								graph.getY(node)));
					}

					//compute next upper limit
					upperLimitX = graph.getX(node) -
						getMargin();
				}
			}

			double lowerLimitX;
			// last layer to first
			for(int layer = l.length - 1; layer > 0; layer--)
			{
				lowerLimitX = Double.MAX_VALUE;
				nc = l[layer].cursor();
				nc2 = nc;
				for(nc2.toLast(); nc.ok(); nc.prev())
				{
					Node3 node = nc.node();

					if(!isPassThrough(node))
					{
						//change node position
						double medianX = medianX(node,
							node.predecessors()) - graph.getWidth(node) / 2;
						double newXCenter =
							Math.max(graph.getX(node),
								Math.min(medianX, lowerLimitX -
									graph.getWidth(node)));
						graph.setLocation(node,
							new Point2(newXCenter,
								graph.getY(node)));
					}

					//compute next upper limit
					lowerLimitX = graph.getX(node) -
						getMargin();
				}
			}
		}
	}

	private int compareNodePositions(Node3 node1, Node3 node2)
	{
		double x1 = graph.getX(node1);
		double x2 = graph.getX(node2);

		return compareDoubles(x1, x2);
	}

	private static int compareDoubles(double n1, double n2)
	{
		// If either value is NaN, every test fails and 0 is returned.
		if(n1 > n2)
		{
			return 1;
		}
		else if(n1 < n2)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	double medianX(Node3 center, NodeCursor nc)
	{
	    if(!nc.ok())
	    {
	        //if not connected keep current position
	        return graph.getCenter(center).getX();
	    }

		// Picks the neighbour at index (size-1)/2: size 4 gives index 1, the lower median; size 5
		// gives index 2.
		int median = (nc.size() - 1) / 2;

		for(;median > 0; median--)
		{
			nc.next();
		}

		return graph.getCenter(nc.node()).getX();
	}

	/**
	 * Lets the comparator classes reach the private position comparison of this layouter.
	 */
	static int compareNodes(BalancedLayouter owner, Node3 n1, Node3 n2)
	{
		return owner.compareNodePositions(n1, n2);
	}
}
