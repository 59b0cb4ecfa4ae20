/*
 * Renders dominator tree cells and builds their legend. Each row gets the base columns plus a
 * group key column holding a grouped item's count (its offset) or an empty cell. Node icons follow
 * the presenter's current grouping options: class loader grouping gives every object node the
 * class loader icon, class grouping tells compressed groups apart from other nodes, and without
 * grouping the base icon is used. The static legend helpers are also called by DominatorTreeView.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.legend.IconProvider;
import com.zendeno.frontend.display.base.legend.entries.LegendEntry;
import com.zendeno.frontend.display.base.legend.entries.ModelList;
import com.zendeno.frontend.treeview.AbstractObjectTreeView;
import com.zendeno.frontend.treeview.NodeUtils;
import com.zendeno.frontend.treeview.ObjectTreeNodeBase;
import com.zendeno.frontend.views.toolbar.cells.CellValue;

import com.welneria.framework.gui.tabs.TabbedViewComponent;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class DominatorTreeCellRenderer extends NodeUtils
{
    public static final Icon CLASS_ICON = IconProvider.CLASS_GROUP_ICON;
    public static final Icon CLASS_LOADER_ICON = FrontendUtil.loadImage( "class_loader_16.png" );

    public static void addLegend( ModelList legend )
    {
        // Adds the base legend with the expand hints for an object (index 0) and a class (index
        // 1), then entries for the class group and class loader icons.
        addBaseLegend( legend, expandHint( 0 ), expandHint( 1 ) );
        legend.addEntry( LegendEntry.create( CLASS_ICON,
                FrontendMessages.getMessage( "legend.class.grouping" ),
                FrontendMessages.getHtml(
                        "legend.class.grouping",
                        "This node occurs when grouping the dominator tree by class names"
                                + "<p>In that case, all references from classes with the same class name are grouped on the same level.</p>" ) ) );
        legend.addEntry( LegendEntry.create( CLASS_LOADER_ICON,
                FrontendMessages.getMessage( "legend.class.loader" ),
                FrontendMessages.getHtml(
                        "legend.class.loader",
                        "This node occurs when class loader grouping is activated."
                                + "<p>In that case, the top-level nodes show class loader instances that have loaded their immediate children.</p>" ) ) );
    }

    private static String expandHint( int index )
    {
        // The choice pattern in the message picks the word: index 0 gives object, index 1 gives
        // class.
        return FrontendMessages
                .buildHtml(
                        "legend.expand.biggest.object",
                        "When you expand the node, you can follow <b>outgoing reference chains in the dominator tree</b> to retained objects originating from this {0,choice,0#object|1#class}." )
                .format( index );
    }

    public DominatorTreeCellRenderer( HeapViewPresenter objectSet,
            TabbedViewComponent tabbedViewComponent,
            TreeCellRenderer defaultRenderer )
    {
        super( objectSet, tabbedViewComponent, defaultRenderer );
    }

    protected HeapViewPresenter getObjectSet()
    {
        // Calls super.getTreeView() directly because getTreeView below returns this method's
        // result, so going through the override would recurse without end.
        return (HeapViewPresenter) super.getTreeView();
    }

    @Override
    protected void addColumnValues( HeapItem item, ArrayList<Object> result )
    {
        super.addColumnValues( item, result );
        result.add( groupKey( item ) );
    }

    private Object groupKey( HeapItem item )
    {
        // Example: a grouped item with offset 12 shows 12, while a single object shows
        // CellValue.EMPTY.
        if ( item instanceof HeapDataSource )
            return ((HeapDataSource) item).getOffset();
        else
            return CellValue.EMPTY;
    }

    @Override
    protected Icon getNodeIcon( Object node )
    {
        GroupingOptions options = getObjectSet().getContext().getGroupingOptions();
        if ( node instanceof ObjectTreeNodeBase )
        {
            ObjectTreeNodeBase objectNode = (ObjectTreeNodeBase) node;
            // Class loader grouping is tested first, so with both options on, every
            // ObjectTreeNodeBase shows the class loader icon.
            if ( options.isGroupByClassLoader() )
                return CLASS_LOADER_ICON;
            else if ( options.isGroupByClass() )
            {
                HeapItem item = objectNode.getItem();
                // Compressed grouped items use the inherited classIcon, any other item under class
                // grouping uses CLASS_ICON. Nodes that are not ObjectTreeNodeBase, or have no
                // grouping, fall through to the base icon.
                if ( item instanceof HeapDataSource && ((HeapDataSource) item).isCompressed() )
                    return classIcon;
                else
                    return CLASS_ICON;
            }
        }
        return super.getNodeIcon( node );
    }

    @Override
    protected AbstractObjectTreeView getTreeView()
    {
        return getObjectSet();
    }
}
