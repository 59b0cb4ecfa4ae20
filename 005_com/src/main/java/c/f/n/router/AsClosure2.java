/*
 * Adapts a NodePredicate into a ValueFunction by returning the predicate's integer for each object
 * as a double.
 */
package c.f.n.router;

import lib.graph.NodePredicate;
import lib.util.ValueFunction;

class AsClosure2 extends ValueFunction {
    private final NodePredicate predicate;

    AsClosure2(NodePredicate p) {
        predicate = p;
    }

    public double valueOf(Object o) {
        return predicate.getInt(o);
    }

}
