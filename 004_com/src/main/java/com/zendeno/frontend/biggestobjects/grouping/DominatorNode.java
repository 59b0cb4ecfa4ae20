/*
 * Models a node of the biggest-objects dominator tree, tied to a DominatorTreeModel that decides
 * whether table data is kept and whose owner is the presenter used for tooltips and context. In
 * table mode a node's table value starts at its item's cached value and its level follows its
 * depth in the tree. Attaching a child to a parent that still reports itself a leaf deducts the
 * parent item's retained size from the parent's value. Type names tell grouped items apart from
 * plain objects.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.welneria.framework.gui.treetable.LevelValue;
import com.welneria.framework.gui.treetable.TreeTableNodeData;
import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.heapwalker.base.ViewContext;
import com.zendeno.frontend.references.ExpectingDataNode;
import com.zendeno.frontend.treeview.ObjectTreeNodeBase;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DominatorNode extends ObjectTreeNodeBase
{
    private DominatorTreeModel model;

    public DominatorNode( HeapItem clazz,DominatorTreeModel model )
    {
        super( clazz );
        this.model = model;
        initNode();
        // With a null item or outside table mode, the table value keeps whatever initNode set.
        if ( clazz != null && isInTable() )
            getTableData().value = clazz.getCachedValue();
    }

    @Override
    protected boolean isExpandable( HeapItem item )
    {
        return item.hasInstances();
    }

    @Override
    public void setParent( MutableTreeNode newParent )
    {
        super.setParent( newParent );

        if ( isInTable() )
        {
            // The level is the depth below the root: a path of root, parent and this node has
            // length 3 and gives level 2.
            getTableData().level = new LevelValue( getPath().length -1 );

            // Runs only while the parent still reports itself a leaf;
            // DefaultMutableTreeNode.insert calls setParent before adding the child, so a parent
            // without children qualifies there. Example: a parent value of 1000 with retained size
            // 600 drops to 400. The cast requires the parent to be a DominatorNode.
            if ( newParent != null && newParent.isLeaf() )
            {
                DominatorNode parentNode = (DominatorNode) getParent();
                HeapItem parentItem = parentNode.getItem();
                if ( parentItem != null )
                    parentNode.getTableData().value -= parentItem.getRetainedSize();
            }
        }
    }

    public DominatorTreeModel getDominatorModel()
    {
        return model;
    }

    @Override
    protected boolean isInTable()
    {
        return model != null && model.isTableMode();
    }

    @Override
    public boolean isExpansionLimited()
    {
        // Limits expansion when the only child is an ExpectingDataNode placeholder, or when
        // retainedSize, the level relative to the table's base level, is 25 or more.
        return getChildCount() == 1 && getChildAt(0) instanceof ExpectingDataNode || retainedSize() >= 25;
    }

    private int retainedSize()
    {
        try
        {
            TreeTableNodeData info = getTableData();
            if ( info.level == null )
                return 0;

            // Returns a level difference rather than a byte count: level 7 with base level 2 gives
            // 5. A missing level gives 0, and any exception prints the node's path and stack trace
            // and also gives 0.
            return (int) info.level.getValue() - getObjectSet().getTreeTable().getBaseLevel();
        }
        catch ( Exception e )
        {
            System.err.println( new TreePath( getPath() ) );
            e.printStackTrace();
            return 0;
        }
    }

    private HeapViewPresenter getObjectSet()
    {
        return (HeapViewPresenter) model.getOwner();
    }

    @Override
    public String getShortName()
    {
        String sortKey = getDisplayName();
        // Keeps the text after the last dot, so a display name a.b.Name becomes Name; a name
        // without a dot is kept whole.
        int index = sortKey.lastIndexOf( '.' );
        if ( index > -1 )
            sortKey = sortKey.substring( index + 1 );
        return sortKey;
    }

    @Override
    public String getToolTip()
    {
        StringBuilder tip = new StringBuilder();
        tip.append( "<html><b>" );
        tip.append( getDisplayName() );
        tip.append( "</b><br>" );

        HeapViewPresenter objectSet = getObjectSet();
        HeapItem item = getItem();
        // The object id line appears only when the display settings ask for ids. The size always
        // follows, and the percent is left out when getPercentText returns an empty string.
        if ( objectSet.getDisplaySettings().isShowObjectIds() )
        {
            tip.append( "<br>" ).append( FrontendMessages.getMessage( "object.id.label" ) ).append( " " );
            tip.append( objectSet.getContext().getObjectId( item ) );
        }
        ValueFormatter.appendSize( tip, item.getCachedValue(), StatisticsUnit.SIZE,
                objectSet.getDisplaySettings().getSizeUnit() );
        String dominantPercent = getPercentText();
        if ( dominantPercent.length() > 0 )
        {
            tip.append( " (" );
            tip.append( dominantPercent );
            tip.append( "%)" );
        }
        appendToolTipDetails( tip );
        return tip.toString();
    }

    @Override
    protected ViewContext getViewContext()
    {
        return getObjectSet().getContext();
    }

    @Override
    public String getTypeName()
    {
        HeapItem item = getItem();
        return item instanceof HeapDataSource
                ? typeNameOf( item )
                : super.getTypeName();
    }

    /**
     * The caller must pass a HeapDataSource, or the cast throws ClassCastException. Pending is
     * tested before compressed: pending gives classLoader, otherwise compressed gives class, else
     * instances.
     */
    public static String typeNameOf( HeapItem item )
    {
        HeapDataSource dataSet = (HeapDataSource) item;
        return dataSet.isPending() ? "classLoader" : dataSet.isCompressed() ? "class" : "instances";
    }

    @Override
    public TreeModel getModel()
    {
        return getDominatorModel();
    }
}
