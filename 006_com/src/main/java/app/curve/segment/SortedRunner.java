/*
 * Runs an inner Solver once per connected component of the graph instead of once on the whole
 * graph. Components are labelled into a temporary node map and gathered into node lists, which may
 * be sorted by an optional comparator. Each component is then shown alone through a PartitionHider
 * and solved on a view from segmentView.next(). Its result is combined into the full view by the
 * NodeSize strategy.
 */
package app.curve.segment;

import graph.centrality.GraphPartitions;
import app.layout.LayoutGraph;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.NumberUtil;
import app.transform.PartitionHider;
import java.util.Comparator;

public class SortedRunner
implements Solver {
    private Solver inner;
    private NodeSize ordering;
    private Comparator comparator;

    /**
     * Uses a DefaultNodeSize and no comparator, so components keep their label order.
     */
    public SortedRunner(Solver innerSolver) {
        this(innerSolver, new DefaultNodeSize(), null);
    }

    /**
     * solver and nodeSize must not be null; a null comparator turns sorting off.
     */
    public SortedRunner(Solver solver, NodeSize nodeSize, Comparator comparator) {
        if (solver == null || nodeSize == null) {
            throw new NullPointerException();
        }
        this.comparator = comparator;
        this.ordering = nodeSize;
        this.inner = solver;
    }

    public void solve(LayoutGraph layoutGraph, SegmentView segmentView, ElementLookup info) {
        Solver solver = this.getInner();
        NodeSize nodeSize = this.getOrdering();
        TypedStore typedStore = layoutGraph.createNodeMap();
        try {
            int componentCount = GraphPartitions.labelComponents(layoutGraph, typedStore);
            // A single component needs no hiding or merging, so the inner solver gets the whole
            // graph directly.
            if (componentCount == 1) {
                solver.solve(layoutGraph, segmentView, info);
                return;
            }
            ElementList[] components = new ElementList[componentCount];
            for (int i2 = 0; i2 < components.length; ++i2) {
                components[i2] = new ElementList();
            }
            for (NodeCursor cursor = layoutGraph.nodes(); cursor.ok(); cursor.next()) {
                // Component labels index the array, so they run from 0 to componentCount - 1.
                components[typedStore.getInt(cursor.node())].add(cursor.node());
            }
            this.sortSegments(components, typedStore);
            PartitionHider partitionHider = new PartitionHider(layoutGraph, typedStore);
            // solve each connected component on its own
            for (int n4 = 0; n4 < componentCount; ++n4) {
                // After sorting, array position and label may differ, so the label is read back
                // from the component's first node.
                partitionHider.showPartition(typedStore.get(components[n4].firstNode()));
                SegmentView part = segmentView.next();
                solver.solve(layoutGraph, part, info);
                // merge receives both the part just solved and the full view.
                nodeSize.merge(layoutGraph, info, part, segmentView);
            }
            partitionHider.unhideAll();
        }
        finally {
            // The node map is released even when a solver throws.
            layoutGraph.disposeNodeMap(typedStore);
        }
    }

    protected void sortSegments(ElementList[] components, DataProvider dataProvider) {
        Comparator comparator = this.getComparator();
        if (comparator != null) {
            NumberUtil.sort(components, comparator);
        }
    }

    public Solver getInner() {
        return this.inner;
    }

    public void setInner(Solver solver) {
        if (solver == null) {
            throw new NullPointerException();
        }
        this.inner = solver;
    }

    public NodeSize getOrdering() {
        return this.ordering;
    }

    public void setOrdering(NodeSize nodeSize) {
        if (nodeSize == null) {
            throw new NullPointerException();
        }
        this.ordering = nodeSize;
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
