/*
 * Stores a scaling factor for every node under ChangeListener2.KEY. The factor is chosen from the
 * size of the node's partition returned by GraphPartitions.findComponents, so smaller partitions
 * get larger factors.
 */
package layout.force;

import app.layout.LayoutGraph;
import app.linked.ElementList;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.GraphPartitions;

/**
 * Assigns every node a factor that depends on the size of its partition.
 */
class ProbeSettings implements ForceUpdater {

    private final ChangeListener2 owner;
    /** Base scaling factor. */
    private double baseFactor;

    ProbeSettings(ChangeListener2 owner) {
        this.owner = owner;
        baseFactor = 0.1;
    }

    @Override
    public void apply(LayoutContext layoutContext, ForceDirectedLayouter layouter) {
        // A step of 0 turns this off, and no store is created or registered.
        if (ChangeListener2.getStep(owner) == 0.0) {
            return;
        }
        LayoutGraph graph = layouter.getGraph();
        TypedStore store = graph.createStore();
        graph.registerStore(ChangeListener2.KEY, store);
        ElementList[] parts = GraphPartitions.findComponents(graph);
        for (int i = 0; i < parts.length; ++i) {
            ElementList part = parts[i];
            NodeCursor cursor = part.cursor();
            while (cursor.valid()) {
                store.setDouble(cursor.current(), computeFactor(part.size()));
                cursor.next();
            }
        }
    }

    /**
     * Example with a step of 0.01: 5 nodes give 0.1/5 = 0.02, which is kept; 20 nodes give 0.005,
     * which is below the step, so 0.01 is used. Any count above 32 also gives 0.01.
     */
    double computeFactor(int nodeCount) {
        double res = baseFactor / nodeCount;
        if (res < ChangeListener2.getStep(owner) || nodeCount > 32) {
            res = ChangeListener2.getStep(owner);
        }
        System.out.println("returning factor " + res);
        return res;
    }
}
