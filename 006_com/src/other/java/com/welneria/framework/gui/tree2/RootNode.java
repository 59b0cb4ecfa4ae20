package com.welneria.framework.gui.tree2;

/**
 * The root node of the model.
 */
public class RootNode extends SortableNode {
    
}
