/*
 * Runs a wrapped layering step and then turns its result into an array of flow segments. It makes
 * one segment for each layer whose type is neither 2 nor 3, and fills it with flow nodes for
 * entries of type 0 and 1. The array is kept until clearSegments or the next route call.
 * getSegments returns null before the first route.
 */
package app.layout.flow;

import app.layout.DecodeContext;
import layout.hierarchic.constraints.ElementLookup;
import layout.hierarchic.constraints.HierarchyContext;
import layout.hierarchic.constraints.Layer;
import layout.hierarchic.constraints.LayerApplier;
import layout.hierarchic.constraints.LayerSequence;
import app.layout.hierarchic.constraints.NodeData;
import app.graph.Cell;
import app.graph.Node2;

/**
 * Forwards to a delegate and then builds the flow segments of the layering.
 */
class NodeAdapter implements LayerApplier
{
	public NodeAdapter(LayerApplier coreLayouter)
	{
		delegate = coreLayouter;
	}
	
	public LayerApplier getDelegate()
	{
		return delegate;
	}
	
	public Segment[] getSegments()
	{
		return segments;
	}
	
	public void clearSegments()
	{
		segments = null;
	}
	
	/**
	 * The delegate must run first, since the segments are built from the layers and element data
	 * it leaves behind. An empty sequence gives a zero-length array and skips countRoots, which
	 * reads layer 0.
	 */
	public void route(DecodeContext graph, LayerSequence layers, ElementLookup nodeInfo,
			HierarchyContext dpInfo)
	{
		// forward to the delegate first
		delegate.route(graph, layers, nodeInfo, dpInfo);
		if (layers.size() == 0)
		{
			segments = new Segment[0];
			return;
		}
		
		// create segments
		segments = createSegments(layers, nodeInfo);
	}
	
	private static Segment[] createSegments(LayerSequence layers, ElementLookup nodeInfo)
	{
		int nodeCount = countNodes(layers);
		int rootCount = countRoots(layers, nodeInfo);
		int segmentIndex = 0;
		Segment[] newSegments;
		// The array has one slot per counted layer, plus a leading anchor segment whenever the
		// first layer holds a number of type-0 entries other than one. Example: three layers, one
		// of them type 2, with two type-0 entries in the first layer, give an array of length 3:
		// the anchor at 0 and the two layers in segments 1 and 2.
		if (rootCount == 1)
		{
			newSegments = new Segment[nodeCount];
		}
		else
		{
			// an extra leading segment unless there is exactly one root
			newSegments = new Segment[nodeCount + 1];
			Segment sinkSegment = new Segment(0);
			sinkSegment.add(new Anchor());
			newSegments[0] = sinkSegment;
			segmentIndex = 1;
		}

        for (int i = 0; i < layers.size(); i++)
       {
            Layer layer = layers.getLayer(i);
			if (layer.getType() == 2
					|| layer.getType() == 3)
            {
				continue;
            }
			
			Segment curSegment = new Segment(segmentIndex);
			newSegments[segmentIndex] = curSegment;
			// Positions count only entries that become flow nodes, so entries of other types are
			// skipped and take no position.
			int position = 0;
			
	        Cell cell = layer.getNodes().firstCell();
	        while (cell != null)
	        {
		        Node2 node = (Node2) cell.getData();
		        NodeData data = nodeInfo.get(node);
		        if (data.getType() == 0)
		        {
			        curSegment.add(new NodeEntry(segmentIndex, position++, node));
		        }
		        else if (data.getType() == 1)
		        {
			        curSegment.add(new CostAwareNode(segmentIndex, position++, data.getEdge()));
		        }
		        cell = cell.next();
	        }
			segmentIndex++;
		}

		return newSegments;
	}
	
	/**
	 * Counts layers, not nodes: each layer whose type is neither 2 nor 3 adds one, matching the
	 * layers that createSegments turns into segments.
	 */
	private static int countNodes(LayerSequence layers)
	{
		int nodeCount = 0;
		for (int i = 0; i < layers.size(); i++)
		{
			Layer layer = layers.getLayer(i);
			if (layer.getType() == 2
					|| layer.getType() == 3)
			{
				continue;
			}
			nodeCount++;
		}
		return nodeCount;
	}

	/**
	 * Counts type-0 entries in the first layer only, whatever that layer's own type is.
	 */
	private static int countRoots(LayerSequence layers, ElementLookup nodeInfo)
    {
        int rootCount = 0;
        Cell cell = layers.getLayer(0).getNodes().firstCell();
        while (cell != null)
        {
	        Node2 node = (Node2) cell.getData();
	        NodeData data = nodeInfo.get(node);
	        if (data.getType() == 0)
	        {
		        rootCount++;
	        }
            cell = cell.next();
        }
		return rootCount;
	}
	
	private LayerApplier delegate;
	private Segment[] segments;
}
