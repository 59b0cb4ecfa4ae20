/*
 * Orders nodes ascending by the x coordinate of their centers, read from the layout graph at
 * comparison time, so moving nodes changes later results.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.linked.Node3;
import graph.transform.NumberUtil;
import java.util.Comparator;

class NodeComparator implements Comparator
{
    private final LayoutGraph graph;
    private final SegmentAdjuster order;

    NodeComparator(SegmentAdjuster order, LayoutGraph graph)
    {
        this.order = order;
        this.graph = graph;
    }

    public int compare(Object o1, Object o2)
    {
        return NumberUtil.compare(graph.getCenterX((Node3)o1), graph.getCenterX((Node3)o2));
    }
}
