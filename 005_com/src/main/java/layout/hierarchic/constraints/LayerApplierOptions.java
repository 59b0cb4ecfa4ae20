package layout.hierarchic.constraints;

import core.layout.DecodeContext;

/**
 * The second apply overload also takes a LayerOptions value; both overloads receive the same
 * context, lookup and layers.
 */
public interface LayerApplierOptions {
    /**
     * Applies the changes associated with the calculated layers.
     */
    void apply(DecodeContext dc, ElementLookup nodeOrder, LayerSequence layers);

    /**
     * Applies the changes associated with the calculated layers.
     *
     * @param layerOptions specifies layout options.
     */
    void apply(DecodeContext dc, ElementLookup nodeOrder, LayerSequence layers,
               LayerOptions layerOptions);

}
