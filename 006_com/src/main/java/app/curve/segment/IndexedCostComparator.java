package app.curve.segment;

import app.linked.Node3;
import graph.transform.NumberUtil;

import java.util.Comparator;

/**
 * Orders nodes by the cost stored at their index, lower cost first.
 */
class IndexedCostComparator implements Comparator
	{

		/**
		 *  Creates a new instance of IndexedCostComparator
		 *@param  owner        owning ranker
		 *@param  nodeCost     costs indexed by node index
		 */
		IndexedCostComparator(NodeRanker owner, int[] nodeCost) 
		{
			this.owner = owner;
			this.values = nodeCost;
		}

		/**
		 *  Compares the two objects o1 and o2. Will sort nodes according to
		 *  their cost. A lower cost will yield into a negative result.
		 *
		 *@param  o1  The first object to be compared.
		 *@param  o2  The second object to be compared.
		 *@return     A negative integer, zero, or a positive integer as the
		 *      first argument is less than, equal to, or greater than the
		 *      second.
		 */
		public int compare(Object o1, Object o2)
		{
			// Each node index must lie within the cost array, or this throws
			// ArrayIndexOutOfBoundsException.
			return NumberUtil.compare( values[
				    ((Node3) o1).getIndex()], 
				    values[
				    ((Node3) o2).getIndex()]);
		}
/**
		 *  owning ranker
		 */
		private final NodeRanker owner;
/**
		 *  costs indexed by node index
		 */
		private final int[] values;
	}
