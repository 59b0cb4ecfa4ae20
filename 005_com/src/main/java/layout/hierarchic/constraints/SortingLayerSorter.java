package layout.hierarchic.constraints;

import core.algo.Messages2;
import core.graph.NodeCursor;
import core.graph.NodeMarks;
import core.graph.NodePredicate;
import core.graph.NodeStack;
import core.layout.DecodeContext;
import core.util.Blocker;
import core.util.ListSorter;

import java.util.Comparator;

/**
 * Layer sorter that splits the graph into groups of nodes, assigns the layers of each group
 * with a delegate sorter and combines the results with a {@link LayerOrderer}.
 */
public class SortingLayerSorter implements LayerSorter {
    /**
     * Neither the sorter nor the orderer may be null; the constructor and setters reject null,
     * while the comparator may be null.
     */
    private LayerSorter layerSorter;
    private LayerOrderer orderer;
    private Comparator comparator;

    /**
     * Instantiates a sorting layer sorter with the given <code>layerSorter</code> as the primary sorter
     * and a {@link DefaultLayerOrderer} as layer order strategy.
     */
    public SortingLayerSorter(LayerSorter layerSorter) {
        this(layerSorter, new DefaultLayerOrderer(), null);
    }

    /**
     * Instantiates a sorting layer sorter with the given <code>layerSorter</code> as the primary sorter
     * and the given <code>orderer</code> to combine the layers of each group.
     */
    public SortingLayerSorter(LayerSorter layerSorter, LayerOrderer orderer,
                              Comparator comparator) {
        if (layerSorter == null || orderer == null) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
        this.orderer = orderer;
        this.layerSorter = layerSorter;
    }

    public void sortLayers(DecodeContext dc, LayerSequence layers, ElementLookup elements) {
        // The flag is read once per call, so a change during sorting has no effect until the next
        // call.
        boolean enabled = LayoutFlags.enabled;
        LayerSorter sorter = getLayerSorter();
        LayerOrderer orderer = getOrderer();
        NodeMarks marks = dc.getMarks();
        try {
            // Counts the groups recorded in marks; every node's mark must fall in 0 to n - 1
            // because it is used as an array index below.
            int n = Messages2.countLayers(dc, marks);
            // With a single group the delegate sorts the whole graph directly. Unless the flag is
            // set, splitting and merging are skipped.
            if (n == 1) {
                sorter.sortLayers(dc, layers, elements);
                if (!enabled)
                    return;
            }

            // One stack per group, so n = 3 gives stacks 0, 1 and 2.
            NodeStack[] nodeList = new NodeStack[n];
            for (int i = 0; i < nodeList.length; i++) {
                nodeList[i] = new NodeStack();
                if (enabled)
                    return;
            }
            NodeCursor nc = dc.getNodeCursor();
            for (; nc.valid(); nc.next()) {
                nodeList[marks.indexOf(nc.current())].add(nc.current());
                if (enabled)
                    break;
            }
            // Sorting only rearranges the groups, which changes the order in which they are
            // layered and merged below.
            sortNodes(nodeList, marks);
            // each group in turn is laid out alone while the other nodes are blocked
            Blocker blocker = new Blocker(dc, marks);
            // Each group is layered on a copy of the current sequence. The orderer then merges
            // that result into layers, so later groups are placed relative to earlier ones.
            for (int i = 0; i < n; i++) {
                blocker.blockLayer(marks.valueOf(nodeList[i].getItems()));
                LayerSequence l = layers.copy();
                sorter.sortLayers(dc, l, elements);
                orderer.orderLayers(dc, elements, l, layers);
                if (enabled)
                    break;
            }
            // unblock runs only on normal completion; the finally block still releases the marks
            // if an exception is thrown.
            blocker.unblock();
        } finally {
            dc.releaseMarks(marks);
        }
    }

    /**
     * Sorts the node groups in the specified array <code>nodeList</code> with the comparator
     * of this sorter, if one is set.
     * Subclasses may return a different arrangement.
     */
    protected void sortNodes(NodeStack[] nodeList, NodePredicate nodes) {
        // With no comparator set, the groups keep the order given by their mark index.
        Comparator c = getComparator();
        if (c != null) ListSorter.sort(nodeList, c);
    }

    public LayerSorter getLayerSorter() {
        return layerSorter;
    }

    /**
     * Specifies the layer sorter that will group the nodes in layers.
     */
    public void setLayerSorter(LayerSorter layerSorter) {
        if (layerSorter == null) throw new IllegalArgumentException();
        this.layerSorter = layerSorter;
    }

    public LayerOrderer getOrderer() {
        return orderer;
    }

    /**
     * Specifies the strategy used to combine the layers of each group.
     */
    public void setOrderer(LayerOrderer orderer) {
        if (orderer == null) throw new IllegalArgumentException();
        this.orderer = orderer;
    }

    /**
     * Returns the comparator.
     */
    public Comparator getComparator() {
        return comparator;
    }

    /**
     * Specifies the comparator to be used for arranging the node groups.
     *
     * @see #sortNodes(NodeStack[],NodePredicate)
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
