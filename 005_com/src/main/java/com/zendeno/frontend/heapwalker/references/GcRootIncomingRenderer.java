/*
 * Renders merged incoming reference nodes with the object count, the incoming arrow and, on
 * root-type nodes, the GC root icon, followed by the holder count and node description. Its legend
 * adds the shared entries plus a GC root entry, and its footer adds the root legend.
 */
package com.zendeno.frontend.heapwalker.references;

import com.welneria.framework.gui.GuiUtils;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.RootLegendHelper;

import java.util.List;

import javax.swing.Icon;

public class GcRootIncomingRenderer extends DetailedTreeView
{
    public GcRootIncomingRenderer(ReferenceTreeView2 view)
    {
        super(view);
    }

    @Override
    protected long getValue(ReferenceNode node)
    {
        return node.getCount();
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder builder)
    {
        appendObjectCount(node.getCount(), node, builder);
    }

    @Override
    protected void addDetailIcons(ReferenceNode node, List<Icon> result)
    {
        // The incoming arrow always comes first; the GC root icon is appended only for root-type
        // nodes, so those show both icons.
        result.add(incomingIcon);
        if (node.getType().isRoot()) {
            result.add(gcRootIcon);
        }
    }

    @Override
    protected void appendCount(ReferenceNode node, StringBuilder builder)
    {
        // The holder count is printed before the description, in the same cell.
        appendHolderCount(node.getReferenceInfo().getHolderCount(), node, builder);
        appendNodeDescription(node, builder);
    }

    @Override
    public void addLegend(LegendSection legendBuilder)
    {
        super.addLegend(legendBuilder);
        addCommonLegend(legendBuilder);

        // The GC root entry joins the shared root description and the hint about the reference
        // holders action, with a paragraph break between them.
        legendBuilder.addEntry(LegendEntry.ofIcon(gcRootIcon,
                                                   HeapWalkerMessages.getString("legend.gc.root"),
                                                   RootLegendHelper.GC_ROOT_DESCRIPTION + GuiUtils.getParagraphBreak() +
                                                   HeapWalkerMessages.getHtml("legend.gc.root.incoming",
                                                           "You can use the \"Use reference holders\" selection action to "
                                                           + "select the objects that are associated with this root.")));
    }

    @Override
    public void addFooter(LegendSection legendBuilder)
    {
        super.addFooter(legendBuilder);
        // Passes true, as ReferenceTypeRenderer does for the same tree.
        RootLegendHelper.addRootLegend(legendBuilder, true);
    }
}
