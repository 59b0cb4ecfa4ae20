/*
 * Adapts a Nodes graph to EdgeMapper: mapEdge returns whatever owner.originalEdge gives for the
 * subject edge.
 */
package layout.graph.route;

import app.layout.hierarchic.EdgeMapper;
import app.linked.Edge;

/**
 * Maps edges through the given graph.
 */
class LookupAdapter implements EdgeMapper {

    private final Nodes owner;
    
    LookupAdapter(Nodes owner) {
        this.owner = owner;
    }

    public Edge mapEdge(Edge subject) {
        return owner.originalEdge(subject);
    }

}
