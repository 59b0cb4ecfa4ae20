package graph.centrality;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Edge;
import app.linked.TypedStore;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class LazySearch extends BaseSearch {

    private final LayoutNode owner;   // owning LayoutNode

    int searchCount;   // edges taken since the last rebuild
    int batchSize;   // edges taken between rebuilds
    final Set deferredPaths;   // paths waiting for a distance rebuild

    LazySearch(LayoutNode owner, Graph graph) {
        super(owner, graph);
        this.owner = owner;
        searchCount = 0;

        // compute size of batch to run
        batchSize = (int) Math.round(Math.sqrt(graph.edgeCount() * LayoutNode.scale(owner)));
        if ((double) graph.edgeCount() / batchSize < 15) {
            batchSize = Math.round(graph.edgeCount() / 15f);
        }

        deferredPaths = new HashSet(batchSize);
    }

    void release() {
        deferredPaths.clear();
    }

    Edge nextEdge() {
        ++searchCount;
        return super.nextEdge();
    }

    ElementList[] splitPath(ElementList path, TypedStore splitMap) {
        // The split path is dropped from the deferred set, since its parts are inserted again.
        deferredPaths.remove(path);
        return super.splitPath(path, splitMap);
    }

    /**
     * Long paths are deferred, and their distances are rebuilt together once batchSize edges have
     * been taken. Short paths lose their frontier edges at once.
     */
    void insertPath(ElementList path) {
        paths.set(labels.getInt(path.first()), path);

        if (path.size() > Math.max(LayoutNode.threshold(owner), 1)) {
            deferredPaths.add(path);

            if (searchCount < batchSize) {
                return;
            }

            // rebuild distances
            for (Iterator i = deferredPaths.iterator(); i.hasNext(); ) {
                updatePathDistances((ElementList) i.next());
            }

            // release cached batch collection
            searchCount = 0;
            deferredPaths.clear();
            return;
        }

        deferredPaths.remove(path);

        // drop the path's edges from the frontier
        removeEdges(path);
    }

}
