package layout.hierarchic.constraints;

import core.layout.DecodeContext;

/**
 * Step that works on a sequence of layers.
 */
public interface HierarchyStepper {
    /**
     * Performs the step.
     *
     * @param dc   context for current layout
     * @param layers   the layer sequence to be updated
     * @param elements a lookup mechanism for data objects of graph elements
     * @param hierarchy the hierarchy context
     */
    void step(DecodeContext dc, LayerSequence layers, ElementLookup elements, HierarchyContext hierarchy);

    /**
     * Finishes the step.
     *
     * @param dc   the layout context
     * @param layers   the layer sequence
     * @param elements a lookup mechanism for data objects of graph elements
     * @param hierarchy the hierarchy context
     */
    void finish(DecodeContext dc, LayerSequence layers, ElementLookup elements, HierarchyContext hierarchy);
}
