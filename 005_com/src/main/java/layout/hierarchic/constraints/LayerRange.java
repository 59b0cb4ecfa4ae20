/*
 * Holds a node's allowed layer span as inclusive minimum and maximum indices, and derives that
 * span from the LayerRanges data in a decode context.
 */
package layout.hierarchic.constraints;

import app.layout.DecodeContext;
import app.graph.Node2;
import app.graph.NodePredicate;
import app.layout.ranges.LayerRanges;
import app.layout.ranges.RangeList;

import java.util.Collection;

class LayerRange {
    
    private final int minLayer;
    private final int maxLayer;

    LayerRange(int minLayer, int maxLayer) {
        this.minLayer = minLayer;
        this.maxLayer = maxLayer;
    }

    public int getMaxLayer() {
        return maxLayer;
    }

    public int getMinLayer() {
        return minLayer;
    }

    /**
     * Without LayerRanges in the context the span is (0, 0). A node with no range entries may use
     * every range, from 0 to size-1. Otherwise the span runs from the smallest to the largest
     * index among its entries; for example, entries at 4, 2 and 7 give (2, 7).
     */
    public static LayerRange computeRange(Node2 n, DecodeContext context) {
        boolean bailOut = Options.bailOut;
        
        LayerRanges ranges = LayerRanges.lookup(context);
        if (ranges == null) {
            return new LayerRange(0, 0);
        }
        NodePredicate rangeProvider = context.lookup(LayerRanges.KEY);
        RangeList range = (RangeList) rangeProvider.find(n);
        if (range == null || range.entries().isEmpty()) {
            return new LayerRange(0, ranges.entries().size() - 1);
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (RangeList.RangeEntry rc : (Collection<RangeList.RangeEntry>) range.entries()) {
            int index = rc.value().index();
            min = Math.min(min, index);
            max = Math.max(max, index);

            if (bailOut) {
                break;
            }
        }
        return new LayerRange(min, max);
    }

}
