/*
 * Renders the details for a selected dominator tree node: a size text in the tree column, retained
 * and percent columns, a size bar icon, and legend entries for nodes, sizes, levels and transitive
 * references. Each update starts in updateForNode, which reads the presenter's grouping options to
 * choose column visibility and icon, refreshes the size text from the global view settings, and
 * then lets the superclass fill in the rest. Class grouping replaces object names with class or
 * instance-count labels. Under class loader grouping, children of object tree nodes count as
 * grouped nodes. One RetainedSizeModel instance is reused for every node.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.welneria.framework.gui.render.ColumnLabel;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ViewSettings;
import com.zendeno.backend.settings.types.PercentageBase;
import com.zendeno.core.events.HeapDataSource;
import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.tree.legend.IconizedNodeBase;
import com.zendeno.frontend.display.base.legend.entries.LegendEntry;
import com.zendeno.frontend.display.base.legend.entries.ModelList;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.heapwalker.objects.references.graph.actions.FindPathAction;
import com.zendeno.frontend.heapwalker.outgoing.ChildDataModel;
import com.zendeno.frontend.heapwalker.outgoing.OutgoingReferenceNode;
import com.zendeno.frontend.heapwalker.outgoing.ReferenceNodeBase;
import com.zendeno.frontend.heapwalker.outgoing.TreeBaseRenderer;
import com.zendeno.frontend.treeview.NodeUtils;
import com.zendeno.frontend.treeview.ObjectTreeNodeBase;
import com.zendeno.frontend.heap.actions.ShowNodesInGraphAction;

import java.text.DecimalFormat;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DominatorTreeView extends TreeBaseRenderer
{
    /**
     * One decimal place with at least one integer digit, so a percentage of 25 is rendered as
     * 25.0.
     */
    public static final DecimalFormat PERCENT_FORMAT = new DecimalFormat( "#0.0" );
    private static final Icon CUMULATED_ICON = FrontendUtil.loadImage( "outgoing_cumulated_dominant_16.png" );
    /**
     * Legend key that collectLegendKeys records and addExtraLegend registers; both use this
     * constant, so the entry matches the collected key.
     */
    private static final String TRANSITIVE = "transitive";
    /**
     * Column indexes for the column arrays; COLUMN_COUNT is passed to the superclass and covers
     * indexes 0 to 3.
     */
    private static final int COLUMN_COUNT = 4;
    private static final int TREE_COLUMN = 0;
    private static final int RETAINED_COLUMN = 1;
    private static final int PERCENT_COLUMN = 2;
    private static final int RETAINED_PERCENT_COLUMN = 3;

    /**
     * Repointed at the current node's item and total on each update instead of being rebuilt.
     */
    private RetainedSizeModel sizeModel;
    private HeapViewPresenter objectSet;

    public DominatorTreeView( HeapViewPresenter objectSet, ChildDataModel model )
    {
        super( objectSet.getSession(), model, COLUMN_COUNT );
        this.objectSet = objectSet;
        sizeModel = new RetainedSizeModel();
        // The same model is added in three places, so changing its object, total or icon affects
        // the tree, label and size column icons together.
        addIconToTree( sizeModel );
        addIconToLabel( sizeModel );
        addIconToSizeColumn( sizeModel );
    }

    @Override
    protected int getRetainedColumn()
    {
        return RETAINED_COLUMN;
    }

    @Override
    protected int getPercentColumn()
    {
        return PERCENT_COLUMN;
    }

    @Override
    protected int getRetainedPercentColumn()
    {
        return RETAINED_PERCENT_COLUMN;
    }

    @Override
    protected void updateForNode( ReferenceNodeBase node )
    {
        ColumnLabel[] columns = getColumnLabels();
        boolean showsRetainedColumns = showsRetainedColumns( node );
        // Only the retained and percent columns are toggled; the retained percent column is left
        // as it is whatever the grouping.
        columns[ getRetainedColumn() ].setVisible( showsRetainedColumns );
        columns[ getPercentColumn() ].setVisible( showsRetainedColumns );

        // The icon and the tree column text are set before the superclass update runs for the same
        // node.
        sizeModel.setIcon( iconFor( node ) );
        updateSizeColumn( node );
        super.updateForNode( node );
    }

    private boolean showsRetainedColumns( ReferenceNodeBase node )
    {
        // Retained values are shown only without class grouping and for nodes that are not grouped
        // nodes; getColumnIcon applies the same rule.
        return !isClassGrouping() && !isGroupedNode( node );
    }

    private boolean isGroupedNode( ReferenceNodeBase node )
    {
        // With class loader grouping, a node whose parent is an ObjectTreeNodeBase counts as
        // grouped.
        return isClassLoaderGrouping() && node.getParent() instanceof ObjectTreeNodeBase;
    }

    @Override
    protected Icon getColumnIcon( ReferenceNodeBase node )
    {
        if ( !showsRetainedColumns( node ) )
            return null;

        return super.getColumnIcon( node );
    }

    private Icon iconFor( ReferenceNodeBase node )
    {
        if ( isGroupedNode( node ) )
        {
            // A grouped node already implies class loader grouping, so class grouping being true
            // here means both options are on, and then the class group icon takes precedence over
            // the item's own icon.
            if ( isClassGrouping() )
                return DominatorTreeCellRenderer.CLASS_ICON;
            else if ( isClassLoaderGrouping() )
                return NodeUtils.iconForItem( node.getItem() );
        }
        else if ( isClassGrouping() )
            return CUMULATED_ICON;
        return null;
    }

    @Override
    protected void appendDisplayName( HeapItem item, StringBuilder displayName )
    {
        // Example under class grouping: a non-compressed group with offset 3 yields 3, a space,
        // the instances label for 3, a space, then the item's display text. A compressed group
        // gets the class label in place of the count.
        if ( isClassGrouping() )
        {
            if ( item instanceof HeapDataSource )
            {
                HeapDataSource dataSet = (HeapDataSource) item;
                if ( dataSet.isCompressed() )
                    displayName.append( FrontendMessages.getMessage( "objects.class.label" ) );
                else
                {
                    int count = dataSet.getOffset();
                    displayName.append( count ).append( " " )
                        .append( FrontendMessages.getMessage( "objects.instances.of.label", count ) );
                }
                displayName.append( " " );
            }
            displayName.append( item.toDisplay( true ) );
        }
        else
            super.appendDisplayName( item, displayName );
    }

    private void updateSizeColumn( ReferenceNodeBase node )
    {
        HeapItem item = node.getItem();
        ViewSettings settings = getSettings();
        // Without size info enabled or a node size, the else branch clears the bar model and the
        // tree column text.
        if ( settings.isShowSizeInfo() && node.hasSize() )
        {
            long total;
            // TOP_LEVEL_OBJECT measures against the top-level object above this node; any other
            // base uses the snapshot's total retained size.
            if ( settings.getPercentageBase() == PercentageBase.TOP_LEVEL_OBJECT )
                total = getRootObject( node ).getCachedValue();
            else
                total = getHeapView().getSnapshot().getTotalRetainedSize();

            sizeModel.setObject( item );
            sizeModel.setTotal( total );
            StringBuilder fullText = new StringBuilder();
            long size = item.getCachedValue();

            ValueFormatter.appendSize( fullText, size, StatisticsUnit.SIZE,
                    settings.getSizeUnit() );
            // A non-positive total leaves out the percent, so no Infinity or NaN appears. Example:
            // size 250 of a total of 1000 appends (25.0%).
            if ( total > 0 )
            {
                fullText.append( " (" );
                fullText.append( PERCENT_FORMAT.format( 100.0 * size / total ) );
                fullText.append( "%)" );
            }
            fullText.append( ' ' );
            getColumnTexts()[ TREE_COLUMN ] = fullText.toString();
        }
        else
        {
            // With no object, the size model reports zero percentage, size and bar width.
            sizeModel.setObject( (HeapItem) null );
            getColumnTexts()[ TREE_COLUMN ] = "";
        }
    }

    private boolean isClassGrouping()
    {
        return getGroupingSettings().isGroupByClass();
    }

    private boolean isClassLoaderGrouping()
    {
        return getGroupingSettings().isGroupByClassLoader();
    }

    private GroupingOptions getGroupingSettings()
    {
        return objectSet.getContext().getGroupingOptions();
    }

    private HeapItem getRootObject( ReferenceNodeBase node )
    {
        // Index 0 of the path is the tree root and index 1 the top-level node of this branch; the
        // node must lie at depth 1 or below and that top-level node must be a DominatorNode, or
        // this throws.
        return ( (DominatorNode) node.getPath()[ 1 ] ).getItem();
    }

    private ViewSettings getSettings()
    {
        return ConfigManager.getInstance().getConfig().getViewSettings();
    }

    @Override
    protected boolean showsDominators()
    {
        return true;
    }

    @Override
    public void addNodeLegend( ModelList legend )
    {
        // Shared renderer entries come first, then this view's reference entries, then the
        // superclass entries, which fixes their order in the legend.
        DominatorTreeCellRenderer.addLegend( legend );
        legend.addEntry( LegendEntry.create( REFERENCE_ICON,
                FrontendMessages.getMessage( "legend.dominant.outgoing.reference" ),
                FrontendMessages.getHtml(
                        "legend.dominant.outgoing.reference",
                        "The parent node holds a dominant reference to the object in the node. If the reference were to be removed, all descendant nodes in the tree would be eligible for garbage collection. The reference type is described before the icon." ) ) );
        legend.addEntry( LegendEntry.create( CUMULATED_ICON,
                FrontendMessages.getMessage( "legend.dominant.cumulated.reference" ),
                FrontendMessages.getHtml(
                        "legend.dominant.cumulated.reference",
                        "When class grouping is enabled, the parent node is a set of objects that hold dominant references to the objects in the node. If these references were to be removed, all descendant nodes in the tree would be eligible for garbage collection." ) ) );
        super.addNodeLegend( legend );
    }

    @Override
    public void addSizeLegend( ModelList legend )
    {
        legend.addEntry( LegendEntry.create( IconizedNodeBase.DIRECTLY_RETAINED_SIZE_ICON,
                FrontendMessages.getMessage( "legend.directly.retained.size" ),
                FrontendMessages.getHtml(
                        "legend.directly.retained.size",
                        "The memory that is directly allocated be the current node."
                                + "<p>Typically, this is only significant for arrays, since regular objects usually do not retain a sizable amount of memory. If your object set contains objects with very small retained sizes, you can see this size bar type for regular objects as well.</p>" ) ) );
        legend.addEntry( LegendEntry.create( IconizedNodeBase.RETAINED_SIZE_ICON,
                FrontendMessages.getMessage( "legend.retained.size.by.dominated" ),
                FrontendMessages
                        .getHtml(
                                "legend.retained.size.by.dominated",
                                "The memory that is retained by the current node. \"Retained memory\" means the amount of memory that would be freed if the current node were to be removed from the heap."
                                        + "<p>In the <b>dominator tree</b>, all objects in the tree only exist on the heap because their parent node holds a reference to them. If you remove the parent reference, the object becomes eligible for garbage collection. If you remove any node in the dominator tree, all its descendants are removed as well. That's why they are said to be <b>dominated</b> by their ancestors.</p>" ) ) );
    }

    @Override
    public void addLevelLegend( ModelList legend )
    {
        legend.addEntry( LegendEntry.create(
                "Top",
                FrontendMessages.getMessage( "legend.element.in.object.set" ),
                FrontendMessages
                        .getHtml(
                                "legend.element.in.object.set",
                                "The top-level entries represent the <b>objects in the current object set</b>. The table columns only apply to these entries."
                                        + "<p>When you expand a top-level object, you open a <b>dominator tree</b> that is not part of the table structure.</p>" ) )
                .withLevel( 1 ) );
        legend.addEntry( LegendEntry.create(
                "Nested",
                FrontendMessages.getMessage( "legend.dominated.object" ),
                FrontendMessages
                        .getHtml(
                                "legend.dominated.object",
                                "Objects at the top level can be expanded to show a dominator tree of <b>retained objects</b>."
                                        + "<p>The tree shows objects that would be removed from the heap if the top-level object were removed."
                                        + "Together, these objects make up for the <b>retained size</b> of the top-level object.</p>"
                                        + "<p>This property holds for any node in the tree, i.e. removing any node will remove all of its descendants.</p>" ) )
                .withLevel( 2 ) );
    }

    @Override
    public void collectLegendKeys( DefaultMutableTreeNode node, Set<Object> tips )
    {
        super.collectLegendKeys( node, tips );
        // Size legend keys are collected only while this renderer is the active one.
        if ( getActiveRenderer() == this )
            sizeModel.addLegendKeys( node, tips );

        // Reads the retained column text as last filled in; when it contains the transitive
        // reference name, the TRANSITIVE key is added so addExtraLegend's entry can be shown.
        // Class grouping skips this check.
        if ( !isClassGrouping()
                && getColumnTexts()[ getRetainedColumn() ].contains( OutgoingReferenceNode.TRANSITIVE_REFERENCE_NAME.getText() ) )
            tips.add( TRANSITIVE );
    }

    @Override
    public void addExtraLegend( ModelList legend )
    {
        legend
                .addEntry( LegendEntry.create(
                        TRANSITIVE,
                        FrontendMessages.getMessage( "legend.intermediate.nodes.removed" ),
                        FrontendMessages
                                .buildHtml(
                                        "legend.intermediate.nodes.removed",
                                        "For a <b>transitive reference</b>, the reference structure in the heap and in the dominator tree are different."
                                                + " The target of the reference has been moved up because it is <b>retained by multiple reference chains</b> and the property of the dominator tree requires that each object is retained by its parent."
                                                + "<p>To see the <b>actual reference chain</b> for a transitive reference, select the node as well as its parent node and choose \"{0}\" from the context menu. Then, select both blue objects and click on \"{1}\".</p>" )
                                .format(
                                        ShowNodesInGraphAction.ACTION_NAME,
                                        FindPathAction.ACTION_NAME ) ) );
    }
}
