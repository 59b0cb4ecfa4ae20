/*
 * Renders the top-level nodes of the roots-to-objects dominating tree, which
 * DominatorTreeCellRenderer routes here. Cells show the object count, the direction arrow, the
 * holder count with the description, the shared dominating icon, and the fixed text GC root. On
 * root-type nodes, collectIcons in the base class scans that fixed text for root terms.
 */
package com.zendeno.frontend.heapwalker.references;

import java.util.List;

import javax.swing.Icon;

public class GcRootNodeRenderer extends AbstractMergedNodeRenderer
{
    public GcRootNodeRenderer(MergedDominatingView view)
    {
        super(view);
    }

    protected MergedDominatingView getDominatingView()
    {
        return (MergedDominatingView)super.getView();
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
        // Unlike DominatorNodeRenderer, no GC root icon is added here; the trailing text marks the
        // row instead.
        result.add(getDominatingView().getDirection().getIcon());
    }

    @Override
    protected void appendCount(ReferenceNode node, StringBuilder builder)
    {
        appendHolderCount(node.getReferenceInfo().getHolderCount(), node, builder);
        appendNodeDescription(node, builder);
    }

    @Override
    protected void addCountIcons(ReferenceNode node, List<Icon> result)
    {
        result.add(DominatorNodeRenderer.dominatingIcon);
    }

    @Override
    protected void appendTrailingText(ReferenceNode node, StringBuilder builder)
    {
        builder.append("GC root");
    }

    @Override
    protected ReferenceTreeView2 getView()
    {
        return getDominatingView();
    }
}
