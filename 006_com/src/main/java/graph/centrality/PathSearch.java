package graph.centrality;

import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.EdgeValueSink;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.TypedStore;
import graph.transform.DataFactory;

/**
 * Search variant that recomputes edge distances only for the edges collected around the last taken
 * edge, not for whole paths.
 */
class PathSearch extends BaseSearch {

    private final LayoutNode owner;   // owning LayoutNode

    final EdgeMap root;   // edge values of the pending paths
    TypedStore labels2;   // labels for the pending paths
    final ElementList pendingPaths;   // pending paths
    final EdgeList pendingEdges;    // pending edges

    PathSearch(LayoutNode owner, Graph graph) {
        super(owner, graph);
        this.owner = owner;
        root = graph.createEdgeMap();
        pendingPaths = new ElementList();
        pendingEdges = new EdgeList();
    }

    void release() {
        graph.disposeMap(root);
        pendingPaths.clear();
        pendingEdges.clear();
        labels2 = null;
        super.release();
    }

    ElementList[] splitPath(ElementList path, TypedStore splitMap) {
        // compute edge distances of the pending edges before splitting
        LayoutNode.engine(owner).prepare(graph, path, labels2, root);
        // The walk fills startNodes from root for the pending edges, and the loop then reads
        // startNodes into their frontier keys, so the walk must come first.
        LayoutNode.walk((Cursor2) pendingEdges.cursor(), (EdgeValueSink) startNodes, (DataProvider) root);
        for (final EdgeCursor c = pendingEdges.cursor(); c.hasCurrent(); 
                c.advance()) {
            super.updateEdgeDistance(c.current());
        }
        
        // Distances are already set here, and updatePathDistances does nothing, so inserting the
        // two parts does not recompute them.
        return super.splitPath(path, splitMap);
    }

    /**
     * Empty on purpose: only pending edges get new distances, in nextEdge and splitPath.
     */
    void updatePathDistances(ElementList segment) {

        // distances are computed in nextEdge and splitPath instead

    }

    Edge nextEdge() {
        Edge e = super.nextEdge();

        // Cleared before collecting, so the lists only hold the neighbourhood of the edge just
        // taken.
        pendingPaths.clear();
        pendingEdges.clear();

        // reset labels2 for the new edge
        labels2 = DataFactory.create(new int[graph.nodeCount()]);

        // collect the paths and edges around the taken edge
        LayoutNode.collect(
            e, LayoutNode.engine(owner).getEdgeLimit(), pendingPaths, pendingEdges, labels2);

        LayoutNode.engine(owner).prepare(
            graph, pendingPaths, labels2, root);
        LayoutNode.walkEdges(pendingEdges.cursor(), startNodes, root);

        // the taken edge is not pending
        pendingEdges.remove(e);

        return e;
    }

}
