package com.zendeno.frontend.tree.legend;

/**
 * Marks a legend value that is drawn the way the tree draws its nodes.
 */
public interface DisplayNode {
}
