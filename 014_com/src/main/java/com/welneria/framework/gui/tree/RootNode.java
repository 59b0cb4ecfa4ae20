/*
 * The model's root node; it carries no user object.
 */
package com.welneria.framework.gui.tree;

public class RootNode extends SortableNode {
}
