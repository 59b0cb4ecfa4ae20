package app.curve.segment;

import app.geometry.Bumper;
import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Node3;

/**
 *  Implementation of the overlap cost model for ordering nodes.
 */
class OverlapCostCalculator implements OverlapCost
{
	/**
	 *  Creates a new instance of OverlapCostCalculator
	 */
	public OverlapCostCalculator()
	{
	}

	/**
	 *  Computes the overlap cost for two nodes (or one node).
	 *
	 *@param  table       graph  context of the node
	 *@param  layout        layout     where the node is located
	 *@param  board     accessor to the layout nodes
	 *@param  n1          first node, may be null
	 *@param  n2          second node, may be null
	 *@return             overlap cost.
	 */
	public double computeOverlapCost(LayoutGraph table, LayerInfo layout, 
		ElementLookup board, Node3 n1, Node3 n2)
	{
		// The cost never drops below 0 because every update takes the maximum with the running
		// value.
		double cost = 0;
		
		if ((n1 != null) && (n2 != null))
		{
			final NodeData d2 = board.getNodeInfo(n2);
			final NodeBounds g2 = table.getBounds(n2);
			final NodeData d1 = board.getNodeInfo(n1);
			final NodeBounds g1 = table.getBounds(n1);
			final Bumper bump1 = d2.getSlot(3);
			final Bumper bump2 = d1.getSlot(1);
			if (bump1 != null)
			{
				final double y1 = g2.getY();
				final double x1 = g2.getX();
				
				cost = Math.max(cost, -bump1.getExtent());
				// With only the right node's slot 3 bumper present, its negated extent is the
				// result and the left node is not examined.
				if(bump2 == null)
				return cost;
				
				
				// The bumpers are shifted temporarily to node positions so their distance can be
				// measured, and they are shifted back by the same amount below.
				bump1.setY(y1);
				bump1.setX(x1);
				
				final double x2 = g1.getX();
				final double y2 = g1.getY();
				cost = Math.max(cost, bump2.getHigh() - g1.getMargin());
				bump2.setY(y2);
				bump2.setX(x2);
				double testX = bump2.distanceTo(bump1);
				// Double.MAX_VALUE from distanceTo means no distance was found, so that term is
				// skipped.
				if(testX != Double.MAX_VALUE)
				cost = Math.max(cost, g2.getX() - (g1.getX() + 
					g1.getMargin()) - testX);
				// undo the temporary offsets
				bump2.setX(-x2);
				bump2.setY(-y2);
				bump1.setX(-x1);
				bump1.setY(-y1);
				if(!FixedGroupingState.y)
				{
					return cost;
				}
			}
			
			if(bump2 != null) 
			{
				cost = Math.max(cost, bump2.getHigh() - g1.getMargin());
			}
			return cost;
		}
		else if (n2 != null)
		{
			final NodeData info2 = board.getNodeInfo(n2);
			table.getBounds(n2);
			final Bumper bump = info2.getSlot(3);
			if (info2.getExtra() != null)
			{
				cost = Math.max(cost, info2.getExtra().getHigh());
			}
			if (bump != null)
			{
				cost = Math.max(cost, -bump.getExtent());
			}

		}

		// This is reached when n2 is null or only n2 was handled, so a single left node adds its
		// extra height and the slot 1 bumper height minus its margin.
		if (n1 != null)
		{
			final NodeData d1 = board.getNodeInfo(n1);
			final NodeBounds g1 = table.getBounds(n1);
			final Bumper bump = d1.getSlot(1);
			if (d1.getExtra() != null)
			{
				cost = Math.max(cost, d1.getExtra().getHigh());
			}
			if (bump != null)
			{
				cost = Math.max(cost, bump.getHigh() - g1.getMargin());
			}
		}

		return cost;
	}

	/**
	 *  Does nothing
	 */
	public void onBeforeLayout(LayoutGraph table, SegmentView layout, 
		ElementLookup board)
	{
		
	}

	/**
	 *  Does nothing
	 */
	public void onAfterLayout(LayoutGraph table, SegmentView layout, 
		ElementLookup board)
	{
		
	}
}
