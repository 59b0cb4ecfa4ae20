/*
 * Single-column renderer that shows the plain node icon and fills its one text cell with the
 * view's summary of the node.
 */
package com.zendeno.frontend.heapwalker.references;

import javax.swing.Icon;

public class PlainRenderer extends SingleColumnRenderer
{
    public PlainRenderer(ReferenceTreeView2 view)
    {
        super(view);
    }

    @Override
    protected Icon getIcon()
    {
        return nodeIcon;
    }

    @Override
    protected void appendDetail(ReferenceNode node, StringBuilder builder)
    {
        getView().appendSummary(node, builder);
    }
}
