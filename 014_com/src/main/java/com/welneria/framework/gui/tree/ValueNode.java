/*
 * A tree leaf that carries a typed value and a label shown through the description pane.
 */
package com.welneria.framework.gui.tree;

public abstract class ValueNode<T> extends SortableNode {
    public abstract T getValue();
    public abstract String getLabel();
}
