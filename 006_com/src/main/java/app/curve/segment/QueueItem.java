package app.curve.segment;

import app.layout.BooleanData;
import app.linked.Node3;

/**
 * Search record for one node, holding its path parent, cost, grid position, heap slot and flag
 * bits.
 */
final class QueueItem
{
	/**
		 *  Flags
		 */
		static final byte FLAG_OPEN = 0x01;
		


	/**
		 *  Flags
		 */
		static final byte FLAG_CLOSED = 0x02;
		


	/**
		 *  Flags
		 */
		static final byte FLAG_VISITED = 0x04;
		


	/**
		 *  Flags
		 */
		static final byte FLAG_BOTH = 0x03;
		


	/**
		 *  Flags
		 */
		static final byte FLAG_ALL = 0x07;
		


	/**
		 *  Flags
		 */
		static final byte FLAG_MARKED = 0x08;
		

		/**
		 * The flags are single bits apart from the combined masks: FLAG_BOTH is OPEN|CLOSED and
		 * FLAG_ALL is OPEN|CLOSED|VISITED.
		 */
		static final byte FLAG_LOCKED = 0x10;
		

		/**
		 *  States
		 */
		static final byte STATE_NONE =      0x0;
		


	/**
		 *  States
		 */
		static final byte STATE_FIRST =     0x1;
		


	/**
		 *  States
		 */
		static final byte STATE_SECOND =    0x2;
		

		/**
		 *  Node of this item
		 */
		Node3 node;

		/**
		 *  Previous item on the path
		 */
		QueueItem parent;

		/**
		 *  Costs to reach this item
		 */
		int costs;

		/**
		 *  Score of this item
		 */
		int score;

		/**
		 *  Row of this item
		 */
		int row;

		/**
		 *  Column of this item
		 */
		int col;

		/**
		 *  Index in heap.
		 */
		int heapPos;

		int index;

		int order;

		byte flags = 0;

		/**
		 * The default state takes the FLAG_BOTH value, 0x03, which matches none of the STATE
		 * constants.
		 */
		byte state = FLAG_BOTH;

		int depth;

		BooleanData rank;
		
		Object payload;

	/**
		 *  Resets this item for later reuse.
		 */
		public void reset()
		{
			// The row, column, score, heap position, index and order fields keep their old values
			// and must be set again before reuse.
			this.node = null;
			// Costs reset to Integer.MAX_VALUE as an unreached marker; adding to this value would
			// overflow.
			this.costs = Integer.MAX_VALUE;
			this.flags = 0;
			this.parent = null;
			this.state = FLAG_BOTH;
			this.depth = 0;
			this.rank = null;
			this.payload = null;
		}


	/**
	 *  Describes row, column, costs and score of this item.
	 *
	 *@return    text describing this item
	 */
	public String toString()
		{
			return "QueueItem " + "[" + this.row + ":" + this.col + "]" +
				" costs: " + this.costs + " score: " + this.score;
		}
}
