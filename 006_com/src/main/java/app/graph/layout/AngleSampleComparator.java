/*
 * Sorts elements ascending by the angle, about the coordinate origin, of the point each maps to in
 * the store.
 */
package app.graph.layout;

import app.geom.Point2;
import app.linked.TypedStore;
import java.util.Comparator;

class AngleSampleComparator implements Comparator {
        
        private final TypedStore tags;
        private final BoundaryTracer owner;

        AngleSampleComparator(BoundaryTracer owner, TypedStore tags) {
            this.owner = owner;
            this.tags = tags;
        }

	public int compare(Object a, Object b) {
		Point2 p = (Point2) tags.getObject(a);
		Point2 q = (Point2) tags.getObject(b);
		// atan2 returns values in (-PI, PI], so a point at angle 3PI/2 counts as -PI/2.
		double angle1 = Math.atan2(p.y,p.x);
		double angle2 = Math.atan2(q.y,q.x);
		return (angle1 > angle2) ? 1 : (angle1 < angle2) ? -1 : 0;
	}

}
