/*
 * Plain holder pairing an edge with an index and a layer.
 */
package app.curve.segment;

import app.linked.Edge;

final class EdgeInfo
{
    Edge edge;
    int index;
    int layer;
}
