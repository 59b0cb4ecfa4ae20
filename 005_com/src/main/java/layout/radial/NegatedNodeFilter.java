/*
 * Filter that inverts a node predicate: getBool returns the opposite of the wrapped predicate's
 * answer for the same object.
 */
package layout.radial;

import c.graph.NodePredicate;
import c.util.LayoutFilter;

class NegatedNodeFilter extends LayoutFilter {

    private final NodePredicate predicate;
    private final LayoutUtil owner;

    NegatedNodeFilter( LayoutUtil owner, NodePredicate predicate ) {
        this.owner = owner;
        this.predicate = predicate;
    }

    @Override
    public boolean getBool( Object o ) {
        return !predicate.getBool( o );
    }

}
