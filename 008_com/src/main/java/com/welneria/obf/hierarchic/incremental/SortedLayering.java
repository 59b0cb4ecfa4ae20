package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.graph.core.EdgeList;
import com.welneria.obf.graph.core.Node2;
import com.welneria.obf.graph.core.NodeMap;
import com.welneria.labeling.placement.Bounds;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.obf.crossing.Expander;
import com.welneria.obf.crossing.LayeredLayeringHelper;
import com.welneria.obf.crossing.Layering;
import com.welneria.obf.crossing.NodeInfoMap;
import com.welneria.obf.graph.util.Sorter;

import java.util.Comparator;

/**
 * Assigns levels according to the order of the node bounds, using the specified size factor.
 */
public class SortedLayering implements LayeringStrategy, Expander {

    private double sizeFactor = 1.0;
    private double minOffset = 0;
    /**
     * By default the offset has no upper cap.
     */
    private double maxOffset = Double.MAX_VALUE;
    private double baseOffset = 0;

    /**
     * Returns the size factor.
     * @see #setSizeFactor
     */
    public double getSizeFactor() {
        return sizeFactor;
    }

    /**
     * Sets a size factor. The size of each node's bounds is multiplied by this factor and the
     * result is clamped to the minimal and maximal offset ({@link #getMinOffset()} and
     * {@link #getMaxOffset()}).
     * <p>
     * The default size factor is 1.
     *
     * @param sizeFactor must be non-negative
     * @throws IllegalArgumentException if sizeFactor is negative
     */
    public void setSizeFactor(double sizeFactor) {
        // Zero is allowed. The offset is then 2*baseOffset, clamped.
        if (sizeFactor < 0.0) {
            throw new IllegalArgumentException();
        }
        this.sizeFactor = sizeFactor;
    }

    /**
     * Returns the maximal offset.
     * @see #setMaxOffset(double)
     */
    public double getMaxOffset() {
        return maxOffset;
    }

    /**
     * Sets the maximal offset used when comparing nodes.
     *
     * @param maxOffset must be non-negative
     * @throws IllegalArgumentException if maxOffset is negative
     */
    public void setMaxOffset(double maxOffset) {
        if (maxOffset < 0) {
            throw new IllegalArgumentException();
        }
        this.maxOffset = maxOffset;
    }

    /**
     * Returns the minimal offset.
     * @see #setMinOffset(double)
     */
    public double getMinOffset() {
        return minOffset;
    }

    /**
     * Sets the minimal offset used when comparing nodes.
     *
     * @param minOffset must be non-negative
     * @throws IllegalArgumentException if minOffset is negative
     */
    public void setMinOffset(double minOffset) {
        // There is no check against maxOffset. If minOffset exceeds it, the minimum wins because
        // Math.max is applied last.
        if (minOffset < 0) {
            throw new IllegalArgumentException();
        }
        this.minOffset = minOffset;
    }

    /**
     * A constant offset that is added twice to the scaled size before it is clamped to the
     * minimal and maximal offset.
     */
    public void setBaseOffset(double baseOffset) {
        this.baseOffset = baseOffset;
    }

    /**
     * @see #setBaseOffset(double)
     */
    public double getBaseOffset() {
        return baseOffset;
    }

    /**
     * Assigns levels according to the interval of the node bound as long as it does not
     * intersect with another level bounds.
     */
    public int computeLayering(final LayoutGraph compGraph, NodeMap levels, EdgeList rejectedEdges) {
        // Sweeps the nodes in order of lower bound. A node opens a new level only if its lower
        // bound lies strictly above the largest upper bound seen in the current level, so touching
        // intervals share a level. Example: [0,10], [5,12], [13,20] give levels 0, 0, 1 and the
        // result is 2.
        boolean aborted = LayoutFlags.aborted;
        // Returning here keeps nodesArray[0] from being read on an empty graph.
        if (compGraph.isEmpty()) {
            return 0;
        }

        Node2[] nodesArray = compGraph.getNodeArray();
        Sorter.sort(nodesArray,
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    Node2 n1 = (Node2) o1;
                    Node2 n2 = (Node2) o2;

                    double b1 = getLowerBound(compGraph, n1);
                    double b2 = getLowerBound(compGraph, n2);

                    return Sorter.compare(b1, b2);
                }
            });

        int level = 0;
        double b1 = getUpperBound(compGraph, nodesArray[0]);
        levels.setInt(nodesArray[level], level);
        for (int i = 1; i < nodesArray.length; i++) {
            Node2 n2 = nodesArray[i];
            double c0 = getLowerBound(compGraph, n2);
            double c1 = getUpperBound(compGraph, n2);
            if (aborted) {
                return c0 > b1 ? 1 : c0 == b1 ? 0 : -1;
            }
            if(c0 > b1) {
                level++;
                b1 = c1;
            } else if(c1 > b1) {
                b1 = c1;
            }
            levels.setInt(n2, level);
        }

        rejectedEdges.addAll(LayeringChecker.findRejectedEdges(compGraph, levels));
        return level + 1;
    }

    protected double getLowerBound(LayoutGraph compGraph, Node2 n) {
        Bounds b = compGraph.getBounds(n);
        // offset = clamp(2*baseOffset + sizeFactor*size, minOffset, maxOffset). The interval keeps
        // the bounds' centre and has width offset. Example: size 40, factor 0.5 and base 5 give
        // offset 30, so the interval is min+5 to min+35. With factor 1 and base 0 it equals the
        // bounds.
        double offset = Math.max(minOffset, Math.min(maxOffset, 2 * baseOffset + sizeFactor * b.getSize()));
        return b.getMin() + 0.5 * (b.getSize() - offset);
    }

    protected double getUpperBound(LayoutGraph compGraph, Node2 n) {
        Bounds b = compGraph.getBounds(n);
        double offset = Math.max(minOffset, Math.min(maxOffset, 2 * baseOffset + sizeFactor * b.getSize()));
        return b.getMin() + 0.5 * (b.getSize() + offset);
    }

    public void layout(LayoutGraph compGraph, Layering layering, NodeInfoMap nodeInfo) {
        LayeredLayeringHelper h = new LayeredLayeringHelper(this);
        h.layout(compGraph, layering, nodeInfo);
    }
}
