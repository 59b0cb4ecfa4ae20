/*
 * Rewrites edge group data so that every grouped edge carries its group under the target-group
 * key, and later undoes it. groupEdges saves the providers under both group keys, installs fresh
 * edge maps in their place, copies existing target-group ids, and reverses each edge that has only
 * a source-group id so that id becomes a target group. restoreGraph must run after groupEdges: it
 * reverses those edges back, reinstalls the saved providers and disposes the maps.
 */
package app.bus.router;

import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import graph.transform.CompositeKey;

import java.util.HashMap;
import java.util.Map;

class GroupCollapser {
    LayoutGraph graph;
    DataProvider groupIds;
    DataProvider sourceGroupIds;
    EdgeList processedEdges;
    EdgeMap tempSources;
    EdgeMap tempTargets;

    GroupCollapser(final LayoutGraph graph) {
        this.graph = graph;
    }

    void groupEdges() {
        processedEdges = new EdgeList();
        // sourceGroupIds holds the provider found under the target-group key, and groupIds the one
        // under the source-group key.
        sourceGroupIds = graph.getDataProvider(PortConstraintKeys.targetGroupKey);
        groupIds = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
        tempSources = graph.createEdgeMap();
        tempTargets = graph.createEdgeMap();
        // tempSources serves as the target-group data and tempTargets as the source-group data;
        // groupEdges writes no value into tempTargets.
        graph.addDataProvider(PortConstraintKeys.targetGroupKey, tempSources);
        graph.addDataProvider(PortConstraintKeys.sourceGroupKey, tempTargets);
        final Map hash = new HashMap();
        int cs = 0;
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            if((sourceGroupIds != null) && (sourceGroupIds.get(e) != null)) {
                tempSources.set(e, sourceGroupIds.get(e));
            } else {
                Object id = groupIds == null ? null : groupIds.get(e);
                if(id != null) {
                    Object groupId = hash.get(id);
                    if(groupId == null) {
                        // Each distinct source id gets one composite key with a running counter:
                        // ids A, B, A in that order map to (A,"0"), (B,"1") and (A,"0") again.
                        groupId = CompositeKey.create(id, "" + cs++);
                        hash.put(id, groupId);
                    }
                    tempSources.set(e, groupId);
                    // The bend list is reversed along with the edge so its points still run from
                    // the new source to the new target.
                    final ChainList bends = graph.getPath(e);
                    bends.reverse();
                    graph.reverseEdge(e);
                    graph.setPath(e, bends);
                    processedEdges.add(e);
                }
            }
        }

    }

    void restoreGraph() {
        for(EdgeCursor ec = processedEdges.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final ChainList bends = graph.getPath(e);
            bends.reverse();
            graph.reverseEdge(e);
            graph.setPath(e, bends);
        }

        graph.removeDataProvider(PortConstraintKeys.sourceGroupKey);
        graph.removeDataProvider(PortConstraintKeys.targetGroupKey);
        if(groupIds != null) {
            graph.addDataProvider(PortConstraintKeys.sourceGroupKey, groupIds);
        }
        if(sourceGroupIds != null) {
            graph.addDataProvider(PortConstraintKeys.targetGroupKey, sourceGroupIds);
        }
        graph.disposeEdgeMap(tempTargets);
        graph.disposeEdgeMap(tempSources);
    }

    /**
     * Exchanges the two maps' values for the reversed edges only; every other edge keeps its
     * values.
     */
    public void swapPositions(final EdgeMap a, final EdgeMap b) {
        for(EdgeCursor ec = processedEdges.edges(); ec.ok(); ec.next()) {
          final Edge e = ec.edge();
          final Object ta = a.get(e);
          a .set(e, b.get(e));
          b .set(e, ta);
        }

    }


}
