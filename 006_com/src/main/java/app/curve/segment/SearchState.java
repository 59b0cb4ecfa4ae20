package app.curve.segment;

import app.linked.Node3;

/**
 *  Simple structure to capture the search state.
 */
final class SearchState
	{
		/**
		 * Kind 1 counts as leaf and kind 2 as internal; the default 0 is neither.
		 */
		Node3 node = null;
		
		byte kind = 0;
		
		int index = -1;

	/**
	 *  Tests whether the kind is 1.
	 *
	 *@return    true if the kind is 1
	 */
	final boolean isLeaf()
		{
			return 1 == this.kind;
		}
	
	/**
	 *  Tests whether the kind is 2.
	 *
	 *@return    true if the kind is 2
	 */
	final boolean isInternal()
		{
			return 2 == this.kind;
		}

	}
