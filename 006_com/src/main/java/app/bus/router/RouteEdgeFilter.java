/*
 * Edge selection used for the first routing pass: it rejects edges by the caller's scope and
 * accepts every edge that survives those tests.
 */
package app.bus.router;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

class RouteEdgeFilter extends ValueMapper {
    private final byte mode;
    private final DataProvider groupEdges;
    private final DataProvider nodeGroups;
    private final TypedStore fixedEdges;
    private final GroupNodeRouterStage owner;

    RouteEdgeFilter(
            final GroupNodeRouterStage owner,
            final byte mode,
            final DataProvider groupEdges,
            final DataProvider nodeGroups,
            final TypedStore fixedEdges) {
        this.owner = owner;
        this.mode = mode;
        this.groupEdges = groupEdges;
        this.nodeGroups = nodeGroups;
        this.fixedEdges = fixedEdges;
    }

    public boolean getBoolean(final Object element) {
        final Edge e = (Edge) element;
        // Scope 2 keeps only edges in the given edge selection; that provider is read only in this
        // scope.
        if ((mode == 2) && !groupEdges.getBoolean(e)) {
            return false;
        }
        // Scope 4 needs a selected node at either end; any other scope rejects edges whose source
        // is marked in fixedEdges, which GroupNodeRouterStage fills with border nodes.
        if (mode == 4) {
            if (!nodeGroups.getBoolean(e.source())
                    && !nodeGroups.getBoolean(e.target())) {
                return false;
            }
        } else if (fixedEdges.getBoolean(e.source())) {
            return false;
        }

        return true;
    }
}
