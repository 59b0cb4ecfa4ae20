package app.curve.segment;

import app.linked.Edge;
import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 *  Comparator for comparing the order of two paths, given start node and row.
 */
final class PathOrderComparator implements Comparator
{
	/**
	 *  Creates a new instance of PathOrderComparator
	 *@param  owner         owning path index
	 *@param  start         Start node of the paths.
	 *@param  row           row to be used
	 *@param  qItems        queue items by node
	 */
	PathOrderComparator(PathIndex owner, Node3 start, int row, Map qItems)
	{
		this.owner = owner;
		this.start = start;
		this.cache = new HashMap();
		this.limit = row;
		this.items = qItems;

	}


	/**
	 *  Compares two edges by the paths leading from their node opposite to
	 *  start  back to  start . Paths whose queue item lies before row  limit 
	 *  come first; otherwise the columns recorded along the paths decide.
	 *
	 *@param  eEvent1           first edge
	 *@param  eEvent2           second edge
	 *@return                   negative, zero or positive as the first edge
	 *      is ordered before, equal to or after the second
	 */
	public int compare(Object eEvent1, Object eEvent2)
	{
		// Ordering rules: paths without a queue item go last, then paths whose row is below the
		// limit go first, then the recorded columns decide after the shared prefix.
		final boolean y = FixedGroupingState.y;

		// lookup for nodes in queue items
		final Edge edge1 = (Edge) eEvent1;
		final Edge edge2 = (Edge) eEvent2;
		final Node3 node1 = edge1.endpoint(start);
		final Node3 node2 = edge2.endpoint(start);
		final QueueItem item1 = (QueueItem) items.get(node1);
		final QueueItem item2 = (QueueItem) items.get(node2);

		// compare queue items
		if (item1 == null)
		{
			if (item2 == null)
			{
				return 0;
			}
			else 
			{
				return 1;
			}
		}
		else if (item2 == null)
		{
			return -1;
		}

		// got valid queue items for both paths. Now compare
		// whether they lie before the row limit.
		final boolean south1 = (item1.row < limit);
		// Exactly one path lies before the limit, and that one goes first.
		final boolean south2 = (item2.row < limit);
		if (south2 != south1)
		{
			if (south1)
			{
				return -1;
			}
			else 
			{
				return 1;
			}
		}


		// look up the step positions of both paths
		int[] order1 = (int[]) cache.get(edge1);
		if (order1 == null)
		{
			// Steps are cached per edge, so the queue items must stay unchanged for the lifetime
			// of this comparator.
			order1 = computeSteps(edge1);
			cache.put(edge1, order1);
		}

		int[] order2 = (int[]) cache.get(edge2);
		if (order2 == null)
		{
			order2 = computeSteps(edge2);
			cache.put(edge2, order2);
		}


		// skip the common prefix
		int j = 0;
		do 
		{
			for (j = 0; (j < order1.length) && 
				    (j<order2.length) &&
				    order1[j] == order2[j]; j++)
			{
				;				
			}
			if(!y)
			break;
		} while(false);

		if ((j < order1.length) && (j < order2.length))
		{
			// The arguments are reversed, so a larger column sorts first.
			return NumberUtil.compare(order2[j], order1[j]);
		}
		else if (j < order1.length)
		{
			// When one step array is a prefix of the other, the longer one sorts after the shorter
			// one.
			return 1;
		}
		else if (j < order2.length)
		{
			return -1;
		}

		return 0;
	}

	/**
	 *  Computes the positions on the path to  start  node
	 *
	 *@param  edge        edge to compute the path for
	 *@return             values forming the path positions
	 */
	private final int[] computeSteps(Edge edge)
	{
		final boolean y = FixedGroupingState.y;

		// lookup for the path to node start
		final Node3 node = edge.endpoint(start);
		// Length is the depth difference between start and the opposite node; for depths 2 and 5
		// that makes three slots.
		final int[] result =
			new int[Math.abs(PathIndex.lookupOf(owner).get(start).depth() 
			- PathIndex.lookupOf(owner).get(node).depth())];
		QueueItem qItem = (QueueItem) items.get(edge.endpoint(start));
		// Walks parents toward the root and fills the slots from the back, so the columns end up
		// in root-to-node order; the walk assumes the chain is no longer than the array.
		for (int i = result.length - 1; qItem.parent != null; i--)
		{
			result[i] = qItem.col;
			qItem = qItem.parent;
			if(y)
			break;
		}

		return result;
	}

/**
	 *  Cache of already computed paths
	 *
	 */
	private final Map cache;
/**
	 *  Queue items by node
	 *
	 */
	private final Map items;
/**
	 *  start node of the paths
	 *
	 */
	private final Node3 start;
/**
	 *  row to be used
	 *
	 */
	private final int limit;
/**
	 *  owning path index
	 */
	private final PathIndex owner;
}
