package com.welneria.framework.gui.tree2;

/**
 * An abstract node representing a quicksearchable tree item in 
 * <code>TreeBrowserPanel</code>.
 */
public abstract class ItemNode extends SortableNode {

    /**
     * this <code>ItemNode</code>'s user object/value type.
     */
    public abstract Object getValue();
    
    /**
     * this <code>ItemNode</code>'s text, shown in the
     * description area when the node is selected.
     */
    public abstract String getText();
    
}
