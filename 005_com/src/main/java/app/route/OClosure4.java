/*
 * Orders Segment objects by their info.index values, leaving the actual comparison to
 * ListSorter.compare.
 */
package app.route;

import app.util.ListSorter;

import java.util.Comparator;

class OClosure4 implements Comparator {
	private final OrthogonalEdgeRouter router;
    
	OClosure4(OrthogonalEdgeRouter router) {
		this.router = router;
	}

	public int compare(Object o1, Object o2) {
		return ListSorter.compare(((OrthogonalEdgeRouter.Segment) o1).info.index,
	            ((OrthogonalEdgeRouter.Segment) o2).info.index);
	}
}
