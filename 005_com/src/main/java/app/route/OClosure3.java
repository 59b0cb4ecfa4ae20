/*
 * Orders edges at a fixed source node by where their opposite ends lie along one axis. An edge's
 * position is the midpoint of the opposite node's NodeBounds from the router's bounds map, e.g.
 * min 10 and max 30 give 20. With no entry it falls back to the center of the router's firstNodeOf
 * node when the opposite end is target, else of secondNodeOf, read as x when bounds is horizontal
 * and as y otherwise. Smaller positions sort first; equal ones compare as 0.
 */
package app.route;

import app.graph.Edge;
import app.graph.Node;

import java.util.Comparator;

class OClosure3 implements Comparator {
	private final Node source;
	private final Node target;
	private final NodeBounds bounds;
	private final OrthogonalEdgeRouter router;
	
	OClosure3(OrthogonalEdgeRouter router, Node source, Node target, NodeBounds bounds) {
		this.router = router;
		this.source = source;
		this.target = target;
		this.bounds = bounds;
	}

	public int compare(Object o1, Object o2) {
		
		double pos1 = 0;
		double pos2 = 0;
		{
			Edge e1 = (Edge) o1;
			Node otherNode1 = e1.opposite(this.source);
			Edge e2 = (Edge) o2;
			Node otherNode2 = e2.opposite(this.source);
			NodeBounds nb1 = (NodeBounds) OrthogonalEdgeRouter.boundsMapOf(router).get(otherNode1);
			NodeBounds nb2 = (NodeBounds) OrthogonalEdgeRouter.boundsMapOf(router).get(otherNode2);
			
			if(nb1 != null) {
				pos1 = 0.5 * (nb1.getMin() + nb1.getMax());
			}
			else {
				Node realNode = 
						otherNode1 == this.target ?
						OrthogonalEdgeRouter.firstNodeOf(router) : OrthogonalEdgeRouter.secondNodeOf(router);
							pos1 = (this.bounds.isHorizontal() ? OrthogonalEdgeRouter.graphOf(router).getCenterX(realNode) : OrthogonalEdgeRouter.graphOf(router).getCenterY(realNode));
			}
			if(nb2 != null) {
				pos2 = 0.5 * (nb2.getMin() + nb2.getMax());
			}
			else {
				Node realNode = 
						(otherNode2 == this.target) ? 
								OrthogonalEdgeRouter.firstNodeOf(router) : OrthogonalEdgeRouter.secondNodeOf(router);
									pos2 = (this.bounds.isHorizontal() ? OrthogonalEdgeRouter.graphOf(router).getCenterX(realNode) : OrthogonalEdgeRouter.graphOf(router).getCenterY(realNode));
			}
		}
		if (pos1 > pos2) {
			return 1;
		} else if (pos1 < pos2) {
			return -1;
		} else {
			return 0;
		}
		
	}
}
