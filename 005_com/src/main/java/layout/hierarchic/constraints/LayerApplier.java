/*
 * Declares one apply step taking the decode context, layer sequence, element lookup and hierarchy
 * context.
 */
package layout.hierarchic.constraints;

import core.layout.DecodeContext;

public interface LayerApplier {

    void apply(DecodeContext dc, LayerSequence source, ElementLookup elements,
               HierarchyContext hierarchy);
}
