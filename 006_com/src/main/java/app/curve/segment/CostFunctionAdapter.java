package app.curve.segment;

import graph.transform.ValueMapper;

/**
 *  Maps keys contained in the owner's set to 1 and all other keys to a
 *  fixed value.
 */
class CostFunctionAdapter extends ValueMapper
{

	/**
	 *  Creates a new instance of CostFunctionAdapter
	 *@param  owner                 costs providing the set
	 *@param  _found                value for keys not in the set
	 */
	CostFunctionAdapter(SegmentCosts owner, int _found)
	{
		this.owner = owner;
		this.value = _found;

	}

	/**
	 *  Maps the given key to its value.
	 *
	 *@param  key                     key to map
	 *@return                         1 if the key is in the set, the fixed value otherwise
	 */
	public int map(Object key)
	{
		// Keys in the set always map to 1, even when the fixed value is smaller, so the fixed
		// value only matters for keys outside the set.
		int found = SegmentCosts.costsOf(this.owner).contains(key) ? 1 : this.value;
		return found;
	}

	/**
	 *  value returned for keys not in the set
	 */
	private int value;
	
	private final SegmentCosts owner;
}
