package graph.centrality;

import java.util.Comparator;
import graph.transform.NumberUtil;

class DistanceComparator implements Comparator {
	private final SidetrackBuilder owner;

	DistanceComparator(SidetrackBuilder owner) {
		this.owner = owner;
	}

	/**
	 * @param o1
	 * @param o2
	 * @return < 0 if value(o1)<value(o2), 0 if equal, >0 if value(o1)>value(o2)
	 */
	public int compare(Object o1, Object o2) {
		// Values are read from firstSet on every comparison, so replacing firstSet later changes
		// the order of existing heaps.
		return NumberUtil.compare(
				SidetrackBuilder.getFirstSet(owner).getDouble(o1), 
				SidetrackBuilder.getFirstSet(owner).getDouble(o2));
	}
}
