package layout.hierarchic.constraints;

import core.layout.DecodeContext;

/**
 * Applies the changes associated with the given hierarchy.
 */
public interface HierarchyApplier {
    /**
     * Applies the changes associated with the given <code>hierarchy</code> to
     * the given graph.
     *
     * @param dc the current context
     * @param source               the layer sequence
     */
    void apply(DecodeContext dc, LayerSequence source, ElementLookup elements, HierarchyContext hierarchy);
}
