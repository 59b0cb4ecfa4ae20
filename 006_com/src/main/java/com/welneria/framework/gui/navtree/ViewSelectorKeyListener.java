/*
 * Replaces arrow and Home/End handling in the view selector tree with stepping from item to item.
 * Up and Down reveal the node from getPreviousItemNode or getNextItemNode. Home and End refresh
 * the first or last top-level node. Keys are handled only while a row is selected. Each handled
 * key is consumed, so the tree's own key bindings do not move the selection as well.
 */
package com.welneria.framework.gui.navtree;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.tree.TreePath;

class ViewSelectorKeyListener extends KeyAdapter
{
    final ViewSelectorTree tree;
    
    ViewSelectorKeyListener( ViewSelectorTree tree )
    {
        this.tree = tree;
    }

    public void keyPressed( KeyEvent e )
    {
        final int keyCode = e.getKeyCode();
        final TreePath selectionPath = tree.getSelectionPath();
        
        if ( selectionPath != null )
        {
            if ( keyCode == KeyEvent.VK_UP )
            {
                ViewItemNode node =
                        (( ViewItemNode ) selectionPath.getLastPathComponent()).getPreviousItemNode();
                // At the first or last item nothing moves, but the key is still consumed.
                if ( node != null )
                {
                    tree.revealNode ( node );
                }
                e.consume();
            }
            else if ( keyCode == KeyEvent.VK_DOWN )
            {
                ViewItemNode node =
                        (( ViewItemNode ) selectionPath.getLastPathComponent()).getNextItemNode();
                if ( node != null )
                {
                    tree.revealNode ( node );
                }
                
                e.consume();
            }
            else if ( keyCode == KeyEvent.VK_HOME )
            {
                tree.refreshNode ( (ViewItemNode) tree.getRootNode().getFirstChild() );
                e.consume();
            }
            else if ( keyCode == KeyEvent.VK_END )
            {
                tree.refreshNode ( (ViewItemNode) tree.getRootNode().getLastChild() );
                e.consume();
            }
        }
        super.keyPressed ( e );
    }
}
