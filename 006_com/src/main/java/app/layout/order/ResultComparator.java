/*
 * Orders edges by the coordinates of their source points, which are read from the owning Solver's
 * graph, with sortKey choosing the axis and the direction.
 */
package app.layout.order;

import app.geom.Point2;
import graph.transform.NumberUtil;
import app.linked.Edge;
import app.linked.Graph;

import java.util.Comparator;

class ResultComparator implements Comparator {
	
    Graph network;
    int sortKey;
    
    
    private final Solver owner;

    ResultComparator(final Solver owner) {
        this.owner = owner;
	}

	public int compare(final Object a, final Object b) {
		
        // positions of the two edges
		final Point2 p1 = Solver.getGraph(owner).getSourcePoint((Edge) a);
		final Point2 p2 = Solver.getGraph(owner).getSourcePoint((Edge) b);
		
		// Key 0 orders by x ascending, 1 by y descending, 2 by x descending and 3 by y ascending,
		// since keys 1 and 2 swap the operands; any other key makes all edges tie.
		switch (this.sortKey) {
			case 0:
				return NumberUtil.compare(p1.x, p2.x);
		
			case 1:
				return NumberUtil.compare(p2.y, p1.y);
		
			case 2:	 				
				return NumberUtil.compare(p2.x, p1.x);

			case 3:
				return NumberUtil.compare(p1.y, p2.y);
				
			default:
				return 0;
		}	
	}	
}
