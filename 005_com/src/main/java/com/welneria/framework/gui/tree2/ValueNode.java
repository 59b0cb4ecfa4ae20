/*
 * Tree node that gives a typed value through getValue, which subclasses supply.
 */
package com.welneria.framework.gui.tree2;

public abstract class ValueNode<T> extends TreeNodeBase {
    public abstract T getValue();
}
