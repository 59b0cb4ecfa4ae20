/*
 * Context menu for the outgoing view. After the inherited entries, it adds the view's
 * restrict-by-value and code-snippet filter actions at low priority, followed by a spacer.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;

/**
* 输出引用视图的菜单构建
*/
public class OutgoingViewLegend extends ReferenceContextMenu
{
    public OutgoingViewLegend(OutgoingReferencesView view)
    {
        super(view);
    }

    public void buildMenu(MenuBuilder builder)
    {
        super.buildMenu(builder);

        OutgoingReferencesView view = (OutgoingReferencesView) getOwnerView();
        builder.addAction(view.createColumnActions(), MenuBuilder.PRIORITY_LOW);

        builder.addAction(view.flushInserts(), MenuBuilder.PRIORITY_LOW);
        builder.addSpacer(MenuBuilder.PRIORITY_LOW);
    }
}
