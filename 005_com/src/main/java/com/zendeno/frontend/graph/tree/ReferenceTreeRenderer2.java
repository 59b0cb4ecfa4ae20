/*
 * Cell renderer for the outgoing-reference tree. Cells holding primitive field values and
 * primitive array entries go to dedicated renderers, and all other cells use the inherited node
 * rendering. It also fills the legend with expand hints for objects and classes and an
 * outgoing-reference icon entry, and it leaves the header, icon and footer sections empty.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;

import java.awt.Component;

import javax.swing.JTree;

public class ReferenceTreeRenderer2 extends NodeCellRenderer
{
    /**
     * Count passed to the base renderer; the three index constants below stay within 0 to 2.
     */
    private static final int COLUMN_COUNT = 3;
    private static final int LEGEND_EXPAND_INDEX = 0;
    private static final int LEGEND_REFERENCE_INDEX = 1;
    private static final int LEGEND_CHAIN_INDEX = 2;
    private ObjectFieldRenderer fieldRenderer;
    private PrimitiveArrayRenderer referenceRenderer;

    public ReferenceTreeRenderer2(DescriptionContext context, Selectable selectable)
    {
        super(context, selectable, COLUMN_COUNT);
        this.fieldRenderer = new ObjectFieldRenderer(context);
        this.referenceRenderer = new PrimitiveArrayRenderer();
    }

    protected int getExpandIndex()
    {
        return LEGEND_EXPAND_INDEX;
    }

    protected int getReferenceIndex()
    {
        return LEGEND_REFERENCE_INDEX;
    }

    protected int getChainIndex()
    {
        return LEGEND_CHAIN_INDEX;
    }

    protected boolean isIncoming()
    {
        return false;
    }

    /**
     * Dispatch is by node class: a PrimitiveDataNode goes to the field renderer and a
     * PrimitiveArrayNode to the array renderer. Both renderers are created once in the constructor
     * and reused for every row.
     */
    protected Component renderComponent(JTree tree, Object cellValue, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        if (cellValue instanceof PrimitiveDataNode)
            return this.fieldRenderer.getTreeCellRendererComponent(tree, cellValue, selected, expanded, leaf, row, hasFocus);
        if (cellValue instanceof PrimitiveArrayNode)
            return this.referenceRenderer.getTreeCellRendererComponent(tree, cellValue, selected, expanded, leaf, row, hasFocus);
        return super.renderComponent(tree, cellValue, selected, expanded, leaf, row, hasFocus);
    }

    public void addLegend(LegendSection builder)
    {
        // The two expand texts differ only in the choice argument, so one entry uses the object
        // wording and the other the class wording.
        InstanceNodeView.addLegendEntries(builder, legendExpandText(LEGEND_EXPAND_INDEX), legendExpandText(LEGEND_REFERENCE_INDEX));

        builder.addEntry(
        LegendEntry.ofIcon(this.outgoingIcon, HeapWalkerMessages.getString("legend.outgoing.reference"),
        "The parent node holds a reference to the object described after this icon. The reference mechanism is described in front of the icon."));
        // Inherited legend entries are added after this renderer's own entries.
        super.addLegend(builder);
    }

    /**
     * The pattern's choice format maps 0 to object and 1 to class, so legendExpandText(1) ends
     * with "originating from this class".
     */
    private String legendExpandText(int choice)
    {
        return HeapWalkerMessages.
            buildHtml("legend.expand.outgoing.reference", 
            "When you expand the node, you can follow <b>outgoing reference chains</b> originating from this {0,choice,0#object|1#class}.").
            format(choice);
    }

    public void addHeaderLegend(LegendSection builder) {}

    public void addIconLegend(LegendSection builder) {}

    public void addFooterLegend(LegendSection builder) {}

    /**
     * Only the expand entry at index 0 is toggled; the other legend components keep their
     * visibility.
     */
    public void setOutgoingLegendVisible(boolean visible)
    {
        getLegendComponent(LEGEND_EXPAND_INDEX).setVisible(visible);
    }
}
