/*
 * Temporarily swaps the graph's group-id provider: capture saves the current one and, if present,
 * installs a RouteBuffer built from this saver and the given edge provider; restore reinstalls the
 * saved one.
 */
package app.bus.router;

import app.layout.LayoutGraph;
import app.layout.align.GroupingKeys;
import app.linked.DataProvider;

class GroupNodeSaver {
    DataProvider provider;

    void capture(final LayoutGraph graph, final DataProvider edgePathId) {
        provider = graph.getDataProvider(GroupingKeys.GROUP_ID_KEY);
        if (provider != null) {
            // This local shadows the field, so the field keeps the original provider for restore.
            final DataProvider provider = new RouteBuffer(this, edgePathId);
            graph.addDataProvider(GroupingKeys.GROUP_ID_KEY, provider);
        }
    }

    void restore(final LayoutGraph graph) {
        if (provider != null) {
            graph.addDataProvider(GroupingKeys.GROUP_ID_KEY, provider);
        }
    }
}
