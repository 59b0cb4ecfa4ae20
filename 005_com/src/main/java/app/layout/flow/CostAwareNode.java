package app.layout.flow;

import app.graph.Edge;

/**
 * Flow network node that carries an edge.
 */
class CostAwareNode extends FlowNode
{
	CostAwareNode(int segmentIndex, int nodeIndex, Edge edge)
	{
		super(nodeIndex, segmentIndex);
		this.edge = edge;
	}
	
	Edge getEdge()
	{
		return edge;
	}
	
	double getLength()
	{
		return length;
	}

	/**
	 * The segment coordinates and the partner's value must already be set before this runs.
	 */
	public void computeLength(Segment[] segments)
    {
	    // find the base position to interpolate from
	    Segment baseSegment = segments[segmentIndex];
	    double nodeBase = baseSegment.getCoordinate();
	    double nodeLength = partner.getValue();
	    double spanLength = segments[partner.segmentIndex].getCoordinate();

	    // walk along the connected nodes until one with a non-zero weight is found
	    FlowNode flowNode = this;
	    // The walk follows outArc when present, else inArc, and stops at the first node with
	    // non-zero weight. The chain must reach such a node.
	    do
	    {
            if (flowNode.outArc != null)
            {
                flowNode = (FlowNode) flowNode.outArc.opposite();
            }
            else
            {
                flowNode = (FlowNode) flowNode.inArc.opposite();
            }
		    if (flowNode.weight == 0)
		    {
			    // In a do-while(true), continue re-tests the condition, so the walk moves on from
			    // the zero-weight node.
			    continue;
		    }
		    double nodeOffset = flowNode.getValue();

		    // difference between this segment and the partner's segment
		    double difference = nodeBase - spanLength;
		    // difference between the found node's segment and the partner's segment
		    double totalDifference = segments[flowNode.segmentIndex].getCoordinate();
		    totalDifference -= spanLength;
		    
		    // compute interpolation factor
		    double interpolation = difference / totalDifference;
		    
		    double scale = FlowSupport.metrics.delta(nodeLength, nodeOffset);
		    double shift = FlowSupport.metrics.offset(nodeLength, nodeOffset, scale);
		    nodeLength = FlowSupport.metrics.normalize(nodeLength + interpolation * shift);
		    break;
	    } while (true);
	    
	    length = nodeLength;
    }

	private double length;
	private final Edge edge;
}
