package com.welneria.framework.gui.treemap;

/**
 * Tree map data of one node: the size that its area is proportional to, and its depth in the
 * tree (null until the node is attached).
 */
public class NodeMetrics {
    public double size;
    public DepthValue depth;
}
