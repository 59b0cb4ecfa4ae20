package layout.hierarchic.constraints;

import core.layout.DecodeContext;

/**
 * Combines a layer sequence that was assigned separately with a base layer sequence.
 */
public interface LayerOrderer {
    /**
     * Combines the given <code>sequenceToArrange</code> with the given <code>original</code> sequence.
     *
     * @param dc                 the current context
     * @param elements           the element lookup
     * @param sequenceToArrange  the layers to be ordered
     * @param original        the base sequence
     */
    void orderLayers(DecodeContext dc, ElementLookup elements, LayerSequence sequenceToArrange, LayerSequence original);
}
