/*
 * Declares conversions in both directions between plain points or segments and objects of a Space,
 * plus access to two Space objects.
 */
package geom.index;

import geom.kernel.Space;

public interface Converter {
    Space getSource();
    Space getTarget();
    Object toSpace(Object point);
    Object toPoint(Object spacePoint);
    Object combine(Object lseg);
    Object mapEdge(Object spaceEdge);
}
