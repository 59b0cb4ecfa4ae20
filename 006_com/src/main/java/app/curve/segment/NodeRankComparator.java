package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

/**
 * Orders nodes by ascending rank from the owning ranker, so nodes of equal rank compare as zero
 * and a stable sort keeps their input order.
 */
class NodeRankComparator implements Comparator
{
	/**
	 *  Creates a new instance of NodeRankComparator
	 *@param  owner         ranker supplying the ranks
	 */
	NodeRankComparator(NodeRanker owner) 
	{
		this.owner = owner;
	}

	/**
	 *  Sorts the nodes according to their rank.
	 *
	 *@param  o1  The first object to be compared.
	 *@param  o2  The second object to be compared.
	 *@return     A negative integer, zero, or a positive integer as the
	 *      first argument is less than, equal to, or greater than the
	 *      second.
	 */
	public int compare(Object o1, Object o2)
	{
		// Both arguments are cast to Node3; any other element type raises ClassCastException
		// during the sort.
		return NumberUtil.compare(NodeRanker.ranksOf(owner).rank((Node3) o1), NodeRanker.ranksOf(owner).rank((Node3) o2));
	}
/**
	 *  ranker supplying the ranks
	 */
	private final NodeRanker owner;
}
