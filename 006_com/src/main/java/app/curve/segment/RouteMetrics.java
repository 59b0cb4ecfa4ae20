package app.curve.segment;

import app.linked.ElementList;
import app.linked.ListCell;
import app.linked.Node3;

/**
 * Holds the nodes of one route and an attached layout, and caches per-rank bounds of that layout
 * until the layout is replaced.
 */
class RouteMetrics
{

	/**
	 *  Creates a new instance of RouteMetrics
	 *@param  owner        statistics providing the node sizes
	 *@param  startNode    first node of the route
	 *@param  _tag         tag for the route
	 */
	public RouteMetrics(RouteStats owner, Node3 startNode, int _tag)
	{
		this.owner = owner;
		// Starts dirty so the first bounds request always computes.
		this.dirty = true;
		this.nodes = new ElementList(startNode);
		this.tag = new Integer(_tag);
	}

	/**
	 *  Gets the tag for this route.
	 *
	 *@return    Object associated with this route
	 */
	public Object getTag() {
		return this.tag;
	}

	/**
	 *  Gets the layout for this route.
	 *
	 *@return    layout previously attached to this route.
	 */
	public SegmentView getLayout() {
		return this.layout;
	}

	/**
	 *  Gets the nodes for the layout of this route.
	 *
	 *@return    List of nodes for this route.
	 */
	public ElementList getNodes() {
		return this.nodes;
	}

	/**
	 *  Sets the layout for this route.
	 *
	 *@param  _layout  layout to attach to this route.
	 */
	public void setLayout(SegmentView _layout) {
		this.layout = _layout;
		// A new layout invalidates the cached bounds; adding nodes does not.
		this.dirty = true;
	}

	/**
	 *  Adds a node to the route
	 *
	 *@param  node                    to be added.
	 */
	public void addNode(Node3 node) {
		this.nodes.add(node);
	}

	/**
	 *  Gets the cost for this layout solution: the squared total width
	 *  (rank widths plus the gaps between ranks) plus the squared maximal
	 *  rank height.
	 *
	 *@return    cost for this layout
	 */
	public double getCost() {
		// The cost sums rank widths plus 30.0 per gap between ranks, then squares. Two ranks of
		// width 10 and 20 with max height 50 give (10+30+20)^2 + 50^2 = 3600 + 2500 = 6100.
		final boolean y = FixedGroupingState.y;
		double cost = 0;
		double maxRankHeight = 0;

		computeBounds();

		// With no layout the bounds are null and the cost is 0.
		if (this.bounds != null) {
			for (int i = 0; i < this.layout.size(); i++)
			{
				if (i > 0) 
				{
					// add vertical channel cost
				
					cost += 30.0;
				}

				cost += bounds[i][0];
				maxRankHeight = Math.max(maxRankHeight, bounds[i][1]);
				if(y)
				break;
			}
		}

		
		cost = cost * cost + maxRankHeight * maxRankHeight;

		
		return cost;
	}

	/**
	 * Returns null without a layout. Otherwise each row holds the widest node of a rank and the
	 * summed node heights plus 30.0 between neighbouring nodes.
	 */
	public double[][] computeBounds()
	{
		final boolean y = FixedGroupingState.y;
		if (this.layout == null) 
		{
			return null;
		}
		else if(!dirty)
		{
			// Cached bounds are returned as the same array, so callers must not modify it.
			return this.bounds;
		}

		this.bounds = new double[this.layout.size()][2];
		for (int i = 0; i < this.layout.size(); i++)
		{
			LayerInfo layerInfo = this.layout.get(i);
			final double[] rankBounds = this.bounds[i];
			double widthSum = 0;

			double heightSum = 0;
			

			{
				ListCell last = layerInfo.getNodes().first();
				while (last != null) 
				{
					Node3 currNode = (Node3) last.getValue();
					widthSum = Math.max(widthSum, RouteStats.widthOf(this.owner, currNode));
					heightSum += RouteStats.heightOf(this.owner, currNode);
					last = last.getNext();
					if(y)
					break;
				}
			}

			rankBounds[0] = widthSum;
			rankBounds[1] = 
			    heightSum + (layerInfo.getNodes().size() - 1) * 30.0;
			if(!y)
			continue;
			break;
		} 
		dirty = false;
		
		return this.bounds;
	}
/**
	 *  attached layout
	 */
	private SegmentView layout;
/**
	 *  nodes of this route
	 */
	private ElementList nodes;
/**
	 *  tag associated with this route
	 */
	private Object tag = null;
	/**
	 *  Bounds for the layout
	 */
	private double[][] bounds;
/**
	 *  whether the bounds must be recomputed
	 */
	private boolean dirty;
/**
	 *  statistics providing the node sizes
	 */
	private final RouteStats owner;
}
