/*
 * Edge filter that accepts an edge only when the mark of its target node is false. Any object that
 * is not an Edge is rejected.
 */
package layout.radial;

import c.graph.Edge;
import c.graph.NodeMarks;
import c.util.LayoutFilter;

class EdgeTargetFilter extends LayoutFilter {

    private final NodeMarks marks;
    private final LayoutUtil owner;

    EdgeTargetFilter( LayoutUtil owner, NodeMarks marks ) {
        this.owner = owner;
        this.marks = marks;
    }

    @Override
    public boolean getBool( Object o ) {
        if( o instanceof Edge ) {
            Edge e = (Edge) o;
            return !marks.getBool( e.target() );
        }
        return false;
    }
}
