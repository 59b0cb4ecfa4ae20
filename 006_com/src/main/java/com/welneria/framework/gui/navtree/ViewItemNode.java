/*
 * Tree node wrapping one ViewItem that changes the leaf status and the previous/next stepping of
 * top-level nodes, those whose parent holds an EmptyViewItem. A top-level node with exactly one
 * child, or whose item tints its icon, reports itself as a leaf, so it is shown and stepped over
 * as a single row. getDisplayNode maps a child of such a node onto its parent.
 */
package com.welneria.framework.gui.navtree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ViewItemNode extends DefaultMutableTreeNode
{
    private ViewItem item;
    
    public ViewItemNode ( ViewItem item )
    {
        this.item = item;
    }

    public ViewItem getItem()
    {
        return item;
    }

    public ViewItemNode getParentNode()
    {
        return ( ViewItemNode ) super.getParent();
    }

    public boolean hasEmptyParent()
    {
        ViewItemNode p = getParentNode();
        
        return p != null && p.getItem() instanceof EmptyViewItem;
    }

    public boolean isLeaf() 
    {
        boolean res;
        if ( hasEmptyParent() &&
             ( getChildCount() == 1 ||
               item.shouldTintIcon() ) )
        {
            res = true;
        }
        else
        {
            res = super.isLeaf();
        }
        
        return res;
    }

    public ViewItemNode getDisplayNode()
    {
        ViewItemNode res;
        
        // Needs a parent; on the root getParentNode returns null and this throws
        // NullPointerException.
        if ( getParentNode().isLeaf() )
        {
            res = getParentNode();
        }
        else
        {
            res = this;
        }
        return res;
    }

    public ViewItemNode getPreviousItemNode()
    {
        ViewItemNode res;
        
        res = ( ViewItemNode ) getPreviousNode();
        
        if ( res != null )
        {
            // A top-level node with visible children is not a stop of its own, so stepping goes
            // one node further back. Reaching the root yields null at the check below.
            if ( res.hasEmptyParent() && !res.isLeaf() )
            {
                res = ( ViewItemNode ) res.getPreviousNode();
            }
        }
        
        if ( res != null && res.getItem() instanceof EmptyViewItem )
        {
            res = null;
        }
        
        return res;
    }

    public ViewItemNode getNextItemNode()
    {
        ViewItemNode res;

        // A top-level node that reports itself a leaf hides its children, so stepping jumps to its
        // next sibling instead of into them.
        if ( hasEmptyParent() && isLeaf() )
        {
            res = ( ViewItemNode ) getNextSibling();
        }
        else
        {
            res = ( ViewItemNode ) getNextNode();
        }
        
        if ( res != null )
        {
            if ( res.hasEmptyParent() && !res.isLeaf() )
            {
                res = ( ViewItemNode ) res.getNextNode();
            }
        }
        
        return res;
    }
    
    public TreeNode getParent()
    {
        return getParentNode();
    }
}
