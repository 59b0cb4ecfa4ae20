/*
 * Panel that pairs a navigation tree of ViewItems with a CardLayout panel holding each item's
 * component. Adding an item creates its node through the model and registers its component as a
 * card under a key issued once per item instance. It then recurses into the item's children.
 * showItem flips the card, calls the item's onSelected and fires ChangeEvents. The lookup methods
 * walk the tree depth-first and match by identity or by exact class. The card panel is not added
 * to this panel; callers place it through getCardPanel.
 */
package com.welneria.framework.gui.navtree;

import com.welneria.framework.gui.FillLayeredPane;
import com.welneria.framework.gui.SwingUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jidesoft.navigation.NavigationTree;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ViewSelector extends JPanel
{
    /**
     * The selector width by 100, used as the preferred and minimum size of both the scroll pane
     * and the layered pane.
     */
    private Dimension itemSize;
    ViewSelectorTree tree;
    private Orientation orientation = Orientation.HORIZONTAL;
    private DefaultTreeModel treeModel;
    private ViewItemNode rootNode;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Maps each item, by identity rather than equals, to its card name. removeNode does not remove
     * entries, so an item that is added again gets its old key back.
     */
    private IdentityHashMap itemKeys = Maps.newIdentityHashMap();
    /**
     * Source of card names: the items get "0", "1", "2" and so on, in order of first addition.
     */
    private int nextKey;
    private int width;
    /**
     * A hash set, so a listener added twice is notified once, and the order of notification is
     * unspecified.
     */
    private Set listeners = Sets.newHashSet();

    public ViewSelector ( int width, Icon iconImage )
    {
        this.width = width;
        
        setName ( "viewSelector" );
        itemSize = new Dimension ( width, 100 );

        setOpaque ( false );
        
        // The root is hidden by the tree, so added items appear as top-level rows, which
        // ViewItemNode treats as groups.
        rootNode = new ViewItemNode ( new EmptyViewItem() );
        treeModel = new DefaultTreeModel ( rootNode );

        tree = new ViewSelectorTree ( treeModel, this );
        
        cardLayout = new CardLayout();
        cardPanel = new JPanel ( cardLayout );
        cardPanel.setBackground ( Color.WHITE );
        cardPanel.setMinimumSize ( SwingUtils.ZERO_SIZE );
        
        setLayout ( new BorderLayout() );
        
        SimpleScrollPane scrollPane = new ViewSelectorScrollPane ( this, tree );
        scrollPane.getViewport().setOpaque ( false );
        scrollPane.setOpaque ( false );
        scrollPane.setBorder ( null );
        scrollPane.setPreferredSize ( itemSize );
        scrollPane.setMinimumSize ( itemSize );
        scrollPane.setVerticalScrollBarPolicy ( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
        scrollPane.setHorizontalScrollBarPolicy ( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        
        // Only the icon-wrapped scroll pane becomes the content; cardPanel stays outside this
        // panel.
        add ( wrapWithIcon ( scrollPane, iconImage ), BorderLayout.CENTER );
    }

    public Orientation getOrientation()
    {
        return orientation;
    }

    public void setOrientation ( Orientation orientation )
    {
        // Reloading the model makes the tree lay out and repaint its rows again, because the
        // renderer reads the orientation each time it draws a cell.
        this.orientation = orientation;
        ( ( DefaultTreeModel ) tree.getModel() ).reload();
    }

    public int getSelectorWidth()
    {
        return width;
    }

    public ViewItem getSelectedItem()
    {
        ViewItem res = null;
        
        ViewItemNode selectedNode = getSelectedNode();
        if ( selectedNode != null )
        {
            res = selectedNode.getItem();
        }
        
        return res;
    }

    public ViewItem getSelectedPreviousItem()
    {
        ViewItem res = null;
        
        ViewItemNode selectedNode = getSelectedNode();
        if ( selectedNode != null )
        {
            ViewItemNode c = selectedNode.getPreviousItemNode();
            if ( c != null )
            {
                res = c.getItem();
            }
        }
        
        return res;
    }

    public ViewItem getSelectedNextItem()
    {
        ViewItem res = null;
        
        ViewItemNode selectedNode = getSelectedNode();
        if ( selectedNode != null )
        {
            ViewItemNode c = selectedNode.getNextItemNode();
            if ( c != null )
            {
                res = c.getItem();
            }
        }
        
        return res;
    }

    public ViewItem getSelectedRootItem()
    {
        ViewItem res = null;
        
        ViewItemNode selectedNode = getSelectedNode();
        if ( selectedNode != null )
        {
            // Element 1 of the path is the top-level ancestor just below the hidden root. E.g. for
            // root > group > item this returns the group's item, and for a selected group it
            // returns the group's own item.
            res = ( ( ViewItemNode ) selectedNode.getPath()[1] ).getItem();
        }
        
        return res;
    }

    public void reselect()
    {
        ViewItemNode node = getSelectedNode();
        if ( node != null )
        {
            // Clearing first turns the following selection into a real change, so the selection
            // listeners fire again for the same node.
            tree.clearSelection();
            tree.revealNode ( node );
        }
    }

    public void selectFirstItem()
    {
        // Does nothing until an item has been added.
        if ( rootNode.getChildCount() > 0 )
        {
            ViewItemNode child = ( ViewItemNode ) rootNode.getChildAt ( 0 );
            tree.revealNode ( child );
        }
    }

    @SuppressWarnings("unchecked")
    public Iterable<ViewItem> getItems()
    {
        return getItemsUnder ( rootNode );
    }

    @SuppressWarnings("unchecked")
    public Iterable<ViewItem> getItemsUnder ( ViewItemNode treeNode )
    {
        // Yields the items below treeNode in preorder; treeNode's own item is left out.
        return new ViewItemIterable ( this, treeNode );
    }

    public void selectItem ( ViewItem target )
    {
        // depthFirstEnumeration is postorder. Matching is by identity, so an item that is equal
        // but a different instance does not match.
        for ( Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements(); )
        {
            ViewItemNode treeNode = ( ViewItemNode ) e.nextElement();
            
            if ( treeNode.getItem() == target )
            {
                tree.revealNode ( treeNode );
                return;
            }
        }
        
        throw new RuntimeException ( "Item " + target + " not found in view selector" );
    }

    public void selectByClass ( Class cls )
    {
        tree.revealNode ( getNodeByClass ( cls ) );
    }

    public ViewItem getItemByClass ( Class cls )
    {
        return ( ViewItem ) cls.cast( getNodeByClass ( cls ).getItem() );
    }

    public ViewItemNode getNodeByClass ( Class cls )
    {
        for ( Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements(); )
        {
            ViewItemNode treeNode = ( ViewItemNode ) e.nextElement();
            
            // Matches the exact class, not subclasses. Because the walk is postorder, a matching
            // child is found before a matching parent.
            if ( treeNode.getItem().getClass() == cls )
            {
                return treeNode;
            }
        }
        
        throw new RuntimeException ( "Item of class" + cls + " not found in view selector" );
    }

    public @SuppressWarnings("unchecked")
    Collection getItemsByClass ( Class cls )
    {
        List res = Lists.newArrayList();
        
        for ( Enumeration e = rootNode.depthFirstEnumeration(); e.hasMoreElements(); )
        {
            ViewItemNode treeNode = ( ViewItemNode ) e.nextElement();
            
            if ( treeNode.getItem().getClass() == cls )
            {
                // The list holds ViewItemNodes, not ViewItems, in postorder.
                res.add ( treeNode );
            }
        }
        
        return res;
    }

    public void removeNode ( ViewItemNode node )
    {
        ViewItemNode reselectNode;
        // Checked before the removal, while the selection still points at the node. If the node
        // was selected, its parent is revealed afterwards.
        if ( getSelectedNode() == node )
        {
            reselectNode = node.getParentNode();
        }
        else
        {
            reselectNode = null;
        }
        
        treeModel.removeNodeFromParent ( node );
        
        tree.forgetNode ( node );
        
        cardPanel.remove ( node.getItem().getComponent() );

        if ( reselectNode != null )
        {
            tree.revealNode ( reselectNode );
        }
    }

    public JPanel getCardPanel()
    {
        return cardPanel;
    }

    public NavigationTree getTree()
    {
        return tree;
    }
    
    public void addItem ( ViewItem newItem )
    {
        addItemUnder ( newItem, rootNode );
        // Expanding the root path keeps the new top-level rows visible under the hidden root.
        tree.expandPath ( new TreePath ( rootNode.getPath() ) );
    }

    public void addItems ( List<ViewItem> items )
    {
        for ( ViewItem item : items )
        {
            addItem ( item );
        }
    }

    public void addItemUnder ( ViewItem newItem, ViewItemNode parentNode )
    {
        ViewItemNode newNode = new ViewItemNode ( newItem );
        // Inserting through the model, not directly on the node, tells the tree about the new row.
        treeModel.insertNodeInto ( newNode, parentNode, parentNode.getChildCount() );

        JComponent component = newItem.getComponent();
        SwingUtils.makeTransparentRecursive ( component );

        // The card name comes from getItemKey, so showItem can later find this card from the item
        // alone.
        cardPanel.add ( component, getItemKey ( newItem ) );
        
        Collection children = newItem.getChildren();
        // A null collection means the item has no children; otherwise each child is added
        // depth-first under the new node.
        if ( children != null )
        {
            for ( Object child : children )
            {
                addItemUnder ( ( ViewItem ) child, newNode );
            }
        }
    }

    private String getItemKey ( ViewItem item )
    {
        // The first call for an instance takes the next counter value; e.g. the third new item
        // gets "2". Later calls for that same instance return the stored key.
        String key = ( String ) itemKeys.get ( item );
        if ( key == null )
        {
            key = String.valueOf ( nextKey++ );
            itemKeys.put ( item, key );
        }
        return key;
    }

    void showItem ( ViewItem item )
    {
        String key = ( String ) itemKeys.get ( item );
        // Only items added through addItemUnder have a key; any other item throws here.
        if ( key == null )
        {
            throw new RuntimeException ( 
                    "Item " + item + " not found in view selector" );
        }
        cardLayout.show ( cardPanel, key );

        item.onSelected();
        
        // Listeners are notified only while the tree has a selection, so showing an item with
        // nothing selected changes the card silently.
        if ( getSelectedNode() != null )
        {
            ChangeEvent e = new ChangeEvent ( this );
            for ( Object l : listeners )
            {
                (( ChangeListener ) l ).stateChanged ( e );
            }
        }
    }

    private ViewItemNode getSelectedNode()
    {
        TreePath path = tree.getSelectionPath();
        if ( path != null )
        {
            // With several rows selected, only the first selected path counts.
            return ( ViewItemNode ) path.getLastPathComponent();
        }
        else
        {
            return null;
        }
    }

    private JComponent wrapWithIcon ( Component inner, Icon icon )
    {
        JLayeredPane layered = new FillLayeredPane();
        layered.setPreferredSize ( itemSize );
        layered.setMinimumSize ( itemSize );
        layered.add ( new IconPanel ( this, icon ), JLayeredPane.DEFAULT_LAYER );
        // The palette layer sits above the default layer, so the icon panel shows through the
        // non-opaque scroll pane, viewport and tree.
        layered.add ( inner, JLayeredPane.PALETTE_LAYER );
        return layered;
    }

    public void addChangeListener ( ChangeListener l )
    {
        listeners.add ( l );
    }
    
    public void removeChangeListener ( ChangeListener l )
    {
        listeners.remove ( l );
    }

    public void refresh()
    {
        // Selects the first top-level item first, then empties the tree's node cache.
        selectFirstItem();
        tree.clearCache();
    }
}
