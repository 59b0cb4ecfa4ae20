/*
 * Orders nodes by the layer index that the decode context reports for each of them, comparing the
 * two indices with ListSorter.compare; any argument that is not a Node2 causes a
 * ClassCastException.
 */
package layout.hierarchic.constraints;

import core.graph.Node2;
import core.layout.DecodeContext;
import core.util.ListSorter;

import java.util.Comparator;

class BClosure2 implements Comparator {
    private final DecodeContext decodeContext;
    private final LayerComparators owner;

    BClosure2(LayerComparators layerComparators, DecodeContext decodeContext) {
        this.owner = layerComparators;
        this.decodeContext = decodeContext;
    }

    public int compare(Object n1, Object n2) {
        return ListSorter.compare(decodeContext.getLayerIndex((Node2) n1), decodeContext.getLayerIndex((Node2) n2));
    }
}
