/*
 * Abstracts the geometric primitives that regions and indexes rely on: coordinate access,
 * comparators, orientation and betweenness predicates, and building, splitting and intersecting
 * segments. Points and segments are passed as Object, so each implementation decides their
 * concrete types.
 */
package geom.kernel;

import java.util.Comparator;

public interface GeometryKernel {
    Number xOf(Object p);
    Number yOf(Object p);
    Comparator xOrder();
    Comparator yOrder();
    Comparator alternateOrder();
    Object pick(Object p1, Object p2);
    double distance(Object p1, Object p2);
    int orientation(Object p, Object p2, Object p3);
    int compareAlong(Object s, Object p);
    boolean isBetween(Object p1, Object p2, Object p3);
    boolean isCollinear(Object p1, Object p2, Object p3);
    boolean crossesSegment(Object p, Object s1, Object s2);
    Object edgeBetween(Object p1, Object p2);
    Object startOf(Object seg);
    Object endOf(Object seg);
    /**
     * RingRegion treats a null result as no intersection.
     */
    Object intersectWith(Object s1, Object s2);
    Object blend(Object p, Object pv);
    Comparator defaultOrder();
    boolean onSegment(Object e, Object p);
    boolean isLeftOf(Object o, Object l);
    boolean isDegenerate(Object s1);
    Number inverse(Object v);
    boolean isEqual(Object o1, Object o2);
    Object[] split(Object left, Object right);
}
