/*
 * Assigns nodes to layers through a TreeSequencer. The sequencer fills node marks and collects the
 * edges it drops; the sorter then creates one layer per returned index, adds each node to the
 * layer whose index its mark gives, unlinks the dropped edges, and releases the marks.
 */
package layout.hierarchic.constraints;

import core.graph.Edge;
import core.graph.EdgeList;
import core.graph.ListCell;
import core.graph.Node2;
import core.graph.NodeCursor;
import core.graph.NodeMarks;
import core.layout.DecodeContext;
import core.layout.hierarchic.TreeSequencer;

/**
 * Layer sorter that lets a {@link TreeSequencer} assign the layer indices.
 */
public class SequenceLayerSorter implements LayerSorter {
    /**
     * Never null, because the constructor and the setter both reject a null sequencer.
     */
    private TreeSequencer context;

    public SequenceLayerSorter(TreeSequencer seq) {
        if (seq == null) throw new IllegalArgumentException();
        this.context = seq;
    }

    public void sortLayers(DecodeContext dc, LayerSequence layers, ElementLookup elements) {
        boolean enabled = LayoutFlags.enabled;
        EdgeList removedEdges = new EdgeList();
        NodeMarks marks = dc.getMarks();
        // The returned count sets how many layers exist, so each mark index read below must be
        // less than this count.
        int layerCount = context.assignSequence(dc, marks, removedEdges);

        int i = 0;
        while (i < layerCount) {
            // Layers are created with indices 0 to count-1, all of KIND_0; for example, a count of
            // 3 gives layers 0, 1 and 2.
            layers.createLayer(Layer.KIND_0, i);
            i++;
            if (enabled) break;
        }


        NodeCursor cursor = dc.getNodeCursor();
        for (; cursor.valid(); cursor.next()) {
            Node2 node = cursor.current();
            // The node's mark index, as left by the sequencer, selects its layer.
            layers.layerAt(marks.indexOf(node)).addNode(node);
            if (enabled) break;
        }
        // Dropped edges are unlinked only after every node has been placed in its layer.
        for (ListCell cell = removedEdges.first(); cell != null; cell = cell.next()) {
            dc.unlinkEdge((Edge) cell.value());
            if (enabled) return;
        }
        // Releases the marks obtained at the start of the method.
        dc.releaseMarks(marks);
    }


    public TreeSequencer getContext() {
        return context;
    }

    /**
     * Specifies the sequencer used by this layer sorter.
     */
    public void setContext(TreeSequencer context) {
        if (context == null) throw new IllegalArgumentException();
        this.context = context;
    }
}
