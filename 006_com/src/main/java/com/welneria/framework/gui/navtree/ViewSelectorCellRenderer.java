/*
 * Draws each ViewItemNode row from its item's title and icon, with text position and alignment
 * taken from the selector's current Orientation. Top-level rows get the larger border and the
 * orientation's icon gap; other rows get the smaller border and a gap of 5. The icons of items
 * that ask for tinting are tinted through NodeSize.tintIcon on first use. The tinted copies are
 * kept in a WeakHashMap keyed by the source icon, so later rows reuse them.
 */
package com.welneria.framework.gui.navtree;

import com.welneria.framework.gui.NodeSize;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ViewSelectorCellRenderer extends DefaultTreeCellRenderer
{
    private static final Border groupBorder =
        BorderFactory.createEmptyBorder( 9, 8, 9, 8 );
    private static final Border itemBorder =
        BorderFactory.createEmptyBorder( 7, 6, 7, 6 );

    private WeakHashMap tintedIconCache = new WeakHashMap();
    private ViewSelector viewSelector;
    
    public ViewSelectorCellRenderer( ViewSelector viewSelector)
    {
        this.viewSelector = viewSelector;
        setBackgroundNonSelectionColor( null );
        setBorderSelectionColor( null );
    }

    public Component getTreeCellRendererComponent( JTree tree,
            Object value,
            boolean selected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus )
    {
        Orientation orientation = viewSelector.getOrientation();
    
        setVerticalTextPosition ( orientation.getVerticalTextPosition() );
        setHorizontalTextPosition( orientation.getHorizontalTextPosition() );
        setHorizontalAlignment( orientation.getHorizontalAlignment() );
        
        ViewItemNode treeNode = ( ViewItemNode ) value;
        ViewItem item = treeNode.getItem();

        // The title string is passed instead of the node, so the superclass uses it as the label
        // text.
        super.getTreeCellRendererComponent( tree,
                item.getTitle(),
                selected,
                expanded,
                leaf,
                row,
                false );
    
        if ( treeNode.hasEmptyParent() )
        {
            setBorder ( groupBorder );
            setIconTextGap ( viewSelector.getOrientation().getIconTextGap() );
        }
        else
        {
            setBorder ( itemBorder );
            setIconTextGap( 5 );
        }

        // The icon is requested with keepColor true, and a tinted copy is built from that same
        // icon.
        Icon icon = item.getIcon ( true );
        if ( icon != null && item.shouldTintIcon() )
        {
            Icon newIcon = ( Icon ) tintedIconCache.get ( icon );
            if ( newIcon == null )
            {
                newIcon = NodeSize.tintIcon ( icon, tree );
    
                tintedIconCache.put ( icon, newIcon );
            }
            setIcon ( newIcon );
        }
        else
        {
            setIcon ( icon );
        }
        
        return this;
    }

    public Dimension getPreferredSize()
    {
        Dimension res = super.getPreferredSize();
        if ( viewSelector.getOrientation() == Orientation.VERTICAL )
        {
            // Make this cell span the width of the view selector tree
            Insets insets = getInsets();
            // The tree width less this cell's insets, so the cell spans the whole row in vertical
            // mode. The tree's preferred width is the selector width; asking the tree for it while it
            // sizes its rows would size this row again.
            res.width = viewSelector.getSelectorWidth() - insets.left - insets.right;
        }
        return res;
    }

    /**
     * Returning null, together with the null non-selection color set in the constructor, leaves
     * unselected rows unpainted, so the transparent tree shows through.
     */
    public Color getBackground()
    {
        return null;
    }
}
