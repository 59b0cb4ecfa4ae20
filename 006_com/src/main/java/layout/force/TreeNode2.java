package layout.force;

import app.layout.LayoutGraph;
import app.linked.DataProvider;

/**
 * Resolves the same data provider for every graph.
 */
class TreeNode2 extends DataListResolver {
    private DataProvider nodeFilter;

    TreeNode2(DataProvider nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    /**
     * Ignores the graph and returns the provider given at construction.
     */
    @Override
    protected DataProvider getProvider(LayoutGraph g) {
        return nodeFilter;
    }
}
