package app.layout.align2;

import app.layout.LayoutGraph;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.NumberUtil;
import app.transform.Pair;

/**
 * For nodes with an even number (at least two) of edges to a neighbouring
 * layer, a temporary dummy node is inserted into that layer between the
 * two middle neighbours and connected to the node. Then the layers are
 * laid out by the delegate and the dummy nodes are removed again.
 */
public class DummyChainLayouter implements ChangeListener2
{
	//the stage that lays out the layers after the dummy nodes were inserted
	protected ChangeListener2 delegate;

	//the layer ids given by setLayerIds
	protected TypedStore layerIds;

	//these fields are used during the run
	private ElementList dummyNodes;
	private TypedStore chainOf;
	private TypedStore layerMap;

	/**
	 * Creates an instance that delegates the layout of the layers
	 * to the given stage.
	 */
	public DummyChainLayouter(ChangeListener2 delegate)
	{
		this.delegate = delegate;
	}

	public void layout(LayoutGraph graph, ElementList[] l,
		DataProvider layerID)
	{
		// Dummy nodes are given layers with setInt, which a plain DataProvider does not offer.
		if(!(layerID instanceof TypedStore))
		{
			throw new IllegalStateException("Expected NodeMap layerID!");
		}
		this.layerMap = (TypedStore)layerID;

		this.chainOf = graph.createNodeMap();
		this.dummyNodes = new ElementList();

		insertDummyNodes(graph, l, layerMap);
		delegate.layout(graph, l, layerMap);
		restoreChains(graph, l, layerMap);

		// The map must be the same object after the delegate ran, because the dummies were
		// registered in it.
		if(this.layerMap != layerID)
		{
			throw new IllegalStateException("Expected NodeMap layerID!");
		}

		graph.disposeNodeMap(chainOf);
		this.chainOf = null;
		this.dummyNodes = null;
		this.layerIds = null;
	}

	public void setLayerIds(TypedStore layerIDs)
	{
		this.layerIds = layerIDs;
		delegate.setLayerIds(layerIDs);
	}

	public void setLayerSpacing(double spacing)
	{
		delegate.setLayerSpacing(spacing);
	}

	public void setNodeDistance(double distance)
	{
		delegate.setNodeDistance(distance);
	}

	public void setRowSpacing(double rowDistance)
	{
		delegate.setRowSpacing(rowDistance);
	}

	public void setEdgeDistance(double distance)
	{
		delegate.setEdgeDistance(distance);
	}

	protected void insertDummyNodes(LayoutGraph graph, ElementList[] layer,
		TypedStore layerMap)
	{
		// Reused as a scratch array. A node's out or in degree never exceeds the edge count.
		Edge[] tmpEdges = new Edge[graph.numberOfEdges()];
		int[] orderIn = new int[graph.numberOfNodes()];

		//remember the list cell and the position of every node in its layer
		for(int i = 0; i < layer.length; i++)
		{
			int pos = 0;
			for(ListCell lc = layer[i].firstCell(); lc != null; pos++, lc = lc.succ())
			{
				Node3 n = (Node3)lc.getInfo();
				chainOf.setObject(n, lc);

				// The position is taken before any dummy is inserted, so the comparators sort
				// edges by the original layer order.
				orderIn[n.index()] = pos;
			}
		}

		SourceOrderComparator sComp = new SourceOrderComparator(this, orderIn);
		TargetOrderComparator tComp = new TargetOrderComparator(this, orderIn);

		ElementList cl;
		for(int row = 0; row < layer.length - 1; row++)
		{
			cl = layer[row + 1];
			NodeCursor nc = layer[row].cursor();
			for(nc.toFirst(); nc.ok(); nc.next())
			{
				Node3 node = nc.node();
				//must have even number of outgoing edges
				if(node.outDegree() <= 1 || node.outDegree() % 2 != 0)
				{
					continue;
				}

				//sort out edges (to next row)
				int index=0;
				for (Edge ec = node.firstOutEdge(); ec != null; ec = ec.nextOutEdge(),index++)
				{
					tmpEdges[index] = ec;
				}
				NumberUtil.sort(tmpEdges, 0, index, tComp);

				// firstPort and firstPort + 1 are the two middle edges. Example: out degree 4
				// gives edges 1 and 2.
				int firstPort = node.outDegree() / 2 - 1;
				Edge c2a = tmpEdges[firstPort];
				ListCell firstSourcePosition = (ListCell)chainOf.getObject(
					tmpEdges[firstPort].target());
				ListCell firstTargetPosition = (ListCell)chainOf.getObject(
					tmpEdges[firstPort + 1].target());
				if(firstSourcePosition == firstTargetPosition)
				{
					//both middle edges end at the same node, no dummy node needed
					continue;
				}

				boolean allowInSlot = true;
				ListCell c = firstSourcePosition;
				ListCell d = firstTargetPosition;
				// Walks c right and d left in turn until they meet, so the dummy is inserted at
				// the middle cell between the two middle neighbours.
				for(; c != d;)
				{
					if(allowInSlot)
					{
						c = c.succ();
					}
					else
					{
						d = d.pred();
					}
					//move both ends alternately towards the middle
					allowInSlot = !allowInSlot;
				}

				Node3 source = graph.createNode();
				// The layer is stored with the dummy so that restoreChains can remove the cell
				// from the right list.
				dummyNodes.add(Pair.of(source,cl));
				chainOf.setObject(source, cl.insertAt(source, c));
				layerMap.setInt(source, row + 1);
				graph.createEdge(
					node
					, c2a, source
					, null
					, 0, 0
					);
				// Zero size lets the dummy steer positions without taking space.
				graph.setSize(source,
					0, 0);
			}
		}

		for(int row = layer.length - 1; row > 0; row--)
		{
			cl = layer[row - 1];
			NodeCursor nc = layer[row].cursor();
			for(nc.toFirst(); nc.ok(); nc.next())
			{
				Node3 node = nc.node();
				//must have even number of incoming edges
				if(node.inDegree() <= 1 || node.inDegree() % 2 != 0)
				{
					continue;
				}

				//sort in edges (from previous row)
				int index=0;
				for (Edge ec = node.firstInEdge(); ec != null; ec = ec.nextInEdge(),index++)
				{
					tmpEdges[index] = ec;
				}
				NumberUtil.sort(tmpEdges, 0, index, sComp);

				int firstPort = node.inDegree() / 2 - 1;
				Edge a2c = tmpEdges[firstPort];

				ListCell firstSourcePosition = (ListCell)chainOf.getObject(
					tmpEdges[firstPort].source());
				ListCell firstTargetPosition = (ListCell)chainOf.getObject(
					tmpEdges[firstPort + 1].source());
				if(firstSourcePosition == firstTargetPosition)
				{
					//both middle edges start at the same node, no dummy node needed
					continue;
				}

				boolean allowInSlot = true;
				ListCell c = firstSourcePosition;
				ListCell d = firstTargetPosition;
				for(; c != d;)
				{
					if(allowInSlot)
					{
						c = c.succ();
					}
					else
					{
						d = d.pred();
					}
					//move both ends alternately towards the middle
					allowInSlot = !allowInSlot;
				}

				Node3 tailDummy = graph.createNode();
				dummyNodes.add(Pair.of(tailDummy,cl));
				chainOf.setObject(tailDummy, cl.insertAt(tailDummy, c));
				layerMap.setInt(tailDummy, row - 1);
				graph.createEdge(tailDummy
					, null
					, node
					, a2c
					, 0, 0
					);
				graph.setSize(tailDummy, 0, 0);
			}
		}
	}


	protected void restoreChains(LayoutGraph graph, ElementList[] layer,
		TypedStore layerMap)
	{
		// Removes every dummy from its layer and from the graph. Its edges go with the node.
		ListCell lc = dummyNodes.firstCell();
		for(; lc != null; lc = lc.succ())
		{
			Pair dum = (Pair)lc.getInfo();

			Node3 n = (Node3)dum.first;
			ElementList l = (ElementList)dum.second;
			l.removeCell((ListCell)chainOf.getObject(n));
			graph.removeNode(n);
		}
	}


	public ChangeListener2 getDelegate()
	{
		return delegate;
	}

	public void setDelegate(ChangeListener2 delegate)
	{
		this.delegate = delegate;
	}

}
