package layout.hierarchic.constraints;

import core.layout.DecodeContext;

/**
 * A layer sorter assigns nodes to layers.
 */
public interface LayerSorter {
    /**
     * Assigns the nodes of the specified graph to layers, which are
     * stored in the provided {@link LayerSequence}.
     */
    void sortLayers(DecodeContext dc, LayerSequence layers, ElementLookup elements);
}
