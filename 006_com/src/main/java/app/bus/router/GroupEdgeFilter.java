/*
 * Edge selection used while routing edges at group nodes: it applies the same scope tests as
 * RouteEdgeFilter and, beyond them, accepts only edges with a group node at either end.
 */
package app.bus.router;

import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.TypedStore;
import graph.transform.ValueMapper;

class GroupEdgeFilter extends ValueMapper {
    private final byte mode;
    private final DataProvider groupEdges;
    private final DataProvider nodeGroups;
    private final TypedStore fixedEdges;
    private final DataProvider targetGroups;
    private final GroupNodeRouterStage owner;

    GroupEdgeFilter(
            final GroupNodeRouterStage owner,
            final byte mode,
            final DataProvider groupEdges,
            final DataProvider nodeGroups,
            final TypedStore fixedEdges,
            final DataProvider targetGroups) {
        this.owner = owner;
        this.mode = mode;
        this.groupEdges = groupEdges;
        this.nodeGroups = nodeGroups;
        this.fixedEdges = fixedEdges;
        this.targetGroups = targetGroups;
    }

    public boolean getBoolean(final Object element) {
        final Edge e = (Edge) element;
        // Under scope 2, edges outside the given edge selection are rejected; that provider is
        // read only in this scope.
        if ((mode == 2) && !groupEdges.getBoolean(e)) {
            return false;
        }
        // Under scope 4 an edge needs a selected node at one end; under any other scope, edges
        // whose source is marked in fixedEdges are rejected.
        if (mode == 4) {
            if (!nodeGroups.getBoolean(e.source())
                    && !nodeGroups.getBoolean(e.target())) {
                return false;
            }
        } else if (fixedEdges.getBoolean(e.source())) {
            return false;
        }

        // Finally an edge passes only if its source or target is marked in targetGroups.
        return targetGroups.getBoolean(e.source())
                || targetGroups.getBoolean(e.target());
    }
}
