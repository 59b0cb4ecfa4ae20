package app.geom;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.ListCell;

/**
 *  Class used to compute the convex hull of a given list of points.
 */

class ConvexHull { 
	/**
	 * Returns a new list holding the points on the convex hull of the given points.
	 */
	public static ChainList convexHull(ChainList points){
		// Works on a sorted copy, so the caller's list keeps its order.
		final ChainList in=new ChainList(points.newCursor());
		final ChainList ret= new ChainList();
		in.sortNatural();
		if (in.isEmpty())return ret;
		Point2 lastPoint=(Point2)in.pollFirst();	
		ret.addLastNode(lastPoint);   //Ret is a list containing the convex hull points.
		// Repeats of the first point are dropped; if all points are equal the hull is that one
		// point.
		while(!in.isEmpty() && lastPoint.equals(in.peekFirst()))
			in.pollFirst(); 						//if vertices are repeated delete them
		if(in.isEmpty()) return ret;
		lastPoint=(Point2) in.pollFirst();    ///lastpoint is used for skipping repeated values
		ListCell list_it=ret.addLastNode(lastPoint);  //Sets iterator at the last one added
		final Cursor2 it=in.newCursor();    
		while(it.hasCurrent()){
			final Point2 point=(Point2) it.current();
			// Sorting puts equal points next to each other, so comparing with the previous point
			// skips all repeats.
			if(!point.equals(lastPoint)){
				lastPoint=point;
				// Two hull points cannot form a turn with a point on their line, so the segment is
				// extended instead.
				if(ret.size()==2 && Angles.areCollinear(
					(Point2)ret.peekFirst(), (Point2)ret.peekLast(), lastPoint)){
				// three collinear points: the new point replaces the last one
					list_it.setValue(lastPoint);
					it.advance();
					continue;
				}
				ListCell ub;
				ListCell lb;
				// Both tangent searches start from the most recently added vertex; temp restores
				// it before the forward search.
				final ListCell temp = list_it;
				// find the tangent vertex going backwards
				while(true)
					if(!Angles.isLeftTurn((Point2)
						ret.prevCircular(list_it).getValue(),
						(Point2)list_it.getValue(), point))
						list_it = ret.prevCircular(list_it);	//step back
						else
					break;
				ub=list_it;
				list_it=temp;
				// find the tangent vertex going forwards
				while(true)
					if(!Angles.isRightTurn((Point2)
						ret.nextCircular(list_it).getValue(),
						(Point2)list_it.getValue(), point))
						list_it = ret.nextCircular(list_it);	//step forward
						else
					break;
				lb=list_it;
				// remove the vertices between both tangent vertices
				while(lb !=  ret.nextCircular(ub)){
					ret.unlinkNode(ret.nextCircular(ub));
				}
				ListCell newNode = ret.addBefore(point, ub);
				list_it = newNode;
			}
			it.advance();
		}
		return ret;			
	}
}
