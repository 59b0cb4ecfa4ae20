package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

/**
 * Orders nodes by the rank that the owning ranker reports, ascending; both arguments must be Node3
 * instances or the cast fails.
 */
class NodeOrderComparator implements Comparator
{
	/**
	 *  Creates a new instance of NodeOrderComparator
	 *@param  owner        ranker supplying the ranks
	 */
	NodeOrderComparator(NodeRanker owner) 
	{
		this.owner = owner;
	}

	/**
	 *  Gets the order of node1 and node2.
	 *
	 *@param  o1  The first object to be compared.
	 *@param  o2  The second object to be compared.
	 *@return     A negative integer, zero, or a positive integer as the
	 *      first argument is less than, equal to, or greater than the
	 *      second.
	 */
	public int compare(Object o1, Object o2)
	{
		// The rank table is looked up on every call, so ranks changed on the owner while a sort is
		// running affect later comparisons.
		return NumberUtil.compare(NodeRanker.ranksOf(owner).rank((Node3) o1), NodeRanker.ranksOf(owner).rank((Node3) o2));
	}
/**
	 *  ranker supplying the ranks
	 */
	private final NodeRanker owner;
}
