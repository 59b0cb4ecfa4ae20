/*
 * Sort key that orders nodes left to right by the horizontal center of their layout bounds, read
 * at comparison time, with the creation index breaking ties.
 */
package app.curve.segment;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Node3;
import graph.transform.NumberUtil;

class NodePositionKey implements Comparable
{
    private final LayoutGraph graph;
    private final Node3 node;
    private int index;

    public NodePositionKey(LayoutGraph graph, Node3 node, int index)
    {
        this.graph = graph;
        this.node = node;
        this.index = index;
    }

    public int compareTo(Object o)
    {
        final NodePositionKey pkey = (NodePositionKey)o;
        // Keys without a node sort before every key with one and compare equal to each other.
        if (node == null) return o == this || pkey.node == null ? 0 : -1;
        if (pkey.node == null) return +1;
        NodeBounds nb1 = graph.getLayout(node);
        NodeBounds nb2 = graph.getLayout(pkey.node);
        // Center x is left x plus half the width, e.g. x 10 and width 40 give 30.
        double c1 = nb1.getX()+nb1.getWidth()*0.5d;
        double c2 = nb2.getX()+nb2.getWidth()*0.5d;
        int result = NumberUtil.compare(c1, c2);
        if (result == 0)
        {
            return NumberUtil.compare(index, pkey.index);
        }
        else
        {
            return result;
        }
    }
}
