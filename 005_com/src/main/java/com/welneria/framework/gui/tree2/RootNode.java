/*
 * Node type with no behaviour of its own, used as the PathTreeModel root.
 */
package com.welneria.framework.gui.tree2;

public class RootNode extends TreeNodeBase {
}
