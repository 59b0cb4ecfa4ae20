/*
 * Navigation tree behind the view selector: a hidden root, rows sized by a custom renderer, and a
 * custom key listener and selection handler. revealNode is the common way to select a node. It
 * maps the node to the row that displays it, collapses every top-level group when that row is
 * hidden, then scrolls to the row and selects it. collapseSiblings leaves at most one top-level
 * group expanded. refreshNode, forgetNode and clearCache remove entries from nodeCache, a
 * WeakHashMap keyed by node.
 */
package com.welneria.framework.gui.navtree;

import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.NavigationComponentHelper;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ViewSelectorTree extends NavigationTree
{
    public static final int BORDER_GAP = 5;
    private static final int SIDE_INSET = 8;
    private static final int CELL_GAP = 2;
    /**
     * ViewSelectorScrollPane snaps the view back to the top when it rests at exactly this offset.
     * It starts at BORDER_GAP, the tree's top border.
     */
    private int selectionGap = BORDER_GAP;
    boolean suppressMouseSelection;
    ViewSelector viewSelector;
    WeakHashMap nodeCache = new WeakHashMap();

    public ViewSelectorTree( DefaultTreeModel model, ViewSelector viewSelector )
    {
        super( model );
        this.viewSelector = viewSelector;

        setName ( "viewSelectorTree" );
        
        configureTree();
        addListeners();
    }

    public void clearCache()
    {
        nodeCache.clear();
    }

    public int getGap()
    {
        return selectionGap;
    }

    public void setGap ( int gap )
    {
        this.selectionGap = gap;
    }

    private void configureTree()
    {
        setOpaque ( false );
        setRootVisible ( false );
        // A row height of 0 lets each row take its renderer's preferred height, so group rows and
        // item rows can differ in size.
        setRowHeight ( 0 );
        setCellRenderer ( new ViewSelectorCellRenderer ( viewSelector ) );
        setBorder ( BorderFactory.createEmptyBorder ( BORDER_GAP, SIDE_INSET, BORDER_GAP, SIDE_INSET ) );
    }

    private void addListeners()
    {
        addKeyListener ( new ViewSelectorKeyListener ( this ) );
        addTreeSelectionListener ( new TreeSelectionHandler(this) );
    }

    final void refreshNode ( ViewItemNode node )
    {
        nodeCache.remove ( node );
        revealNode ( node );
    }

    final ViewItem resolveItem ( ViewItemNode node )
    {
        // A top-level node that reports itself a leaf and has a single child stands for that
        // child, so the child's item is returned.
        if ( node.hasEmptyParent() && node.isLeaf() && node.getChildCount() == 1 )
        {
            return (( ViewItemNode ) node.getChildAt ( 0 )).getItem();
        }
        else
        {
            return node.getItem();
        }
    }

    protected void processMouseEvent ( MouseEvent e )
    {
        // Mouse events on an expanded node with children are ignored
        if ( !isExpandedWithChildren (
                getPathForLocation ( e.getX(), e.getY() ) ) )
        {
            suppressMouseSelection = false;
            try
            {
                super.processMouseEvent ( e );
            }
            finally
            {
                suppressMouseSelection = false;
            }
        }
    }

    protected NavigationComponentHelper createNavigationHelper()
    {
        return new NavTreeRowHelper( this );
    }

    public Dimension getPreferredSize()
    {
        Dimension res = super.getPreferredSize();
        // The width is fixed to the selector width whatever the rows ask for; the scroll pane
        // never shows a horizontal scrollbar.
        res.width = viewSelector.getSelectorWidth();
        return res;
    }

    boolean isExpandedWithChildren ( TreePath treePath )
    {
        if ( treePath == null )
        {
            return false;
        }
        // Only a node that has children and is expanded counts. A null path, from a click outside
        // any row, gives false.
        return (( ViewItemNode ) treePath.getLastPathComponent()).getChildCount() > 0
            && isExpanded ( treePath );
    }

    final void collapseTopLevel()
    {
        collapseSiblings ( null );
    }

    final void collapseSiblings ( ViewItemNode expandedNode )
    {
        ViewItemNode root = getRootNode();
        for ( int ii = 0, nc = root.getChildCount(); ii < nc; ii++ )
        {
            ViewItemNode rootChild = ( ViewItemNode ) root.getChildAt ( ii );
            if ( rootChild != expandedNode )
            {
                TreePath treePath = new TreePath ( rootChild.getPath() );
                collapsePath ( treePath );
            }
        }
        setNavigationRolloverRow ( -1 );
    }

    final ViewItemNode getRootNode()
    {
        return ( ViewItemNode ) getModel().getRoot();
    }

    public void revealNode ( ViewItemNode node )
    {
        final TreePath treePath = new TreePath ( node.getDisplayNode().getPath() );
        // A hidden target, e.g. one inside a collapsed group, first collapses every top-level
        // group. scrollPathToVisible then expands just the target's ancestors.
        if ( !isVisible ( treePath ) )
        {
            clearSelection();
            collapseTopLevel();
        }
        scrollPathToVisible ( treePath );
        setSelectionPath ( treePath );
    }

    public void forgetNode ( ViewItemNode node )
    {
        for ( Object e : nodeCache.entrySet() )
        {
            Map.Entry me = ( Map.Entry ) e;
            
            // Matching is by identity. Breaking right after the removal keeps the loop from
            // advancing over the map it has just changed, which would throw
            // ConcurrentModificationException.
            if ( me.getValue() == node )
            {
                nodeCache.remove ( me.getKey() );
                break;
            }
        }
    }
}
