/*
 * Mutable record for one edge in a layered chain: its layer, position, weight and node, plus its
 * own empty bend list created per entry.
 */
package app.curve.segment;

import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.Node3;

class ChainEntry
{
    int layer;
    int position;
    double weight;
    EdgeList bends;
    Edge edge;
    Node3 node;

    ChainEntry(int layer, int position, Edge edge, double weight)
    {
        this.layer = layer;
        this.position = position;
        this.bends = new EdgeList();
        this.edge = edge;
        this.weight = weight;
    }

}
