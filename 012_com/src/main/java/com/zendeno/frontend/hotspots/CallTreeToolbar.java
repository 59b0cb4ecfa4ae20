/*
 * Header for call tree views that adds the view's hot-spot action to the first group and a spacer
 * in the group numbered one above GROUP_LOW.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.detail.tree.RowIndexColumn;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class CallTreeToolbar extends RowIndexColumn
{
    public CallTreeToolbar(AbstractCallTreeView hostView)
    {
        super(hostView);
    }

    protected void fillColumns(ImportContext group)
    {
        super.fillColumns(group);
        // The constructor only accepts AbstractCallTreeView hosts, so this cast holds.
        AbstractCallTreeView view = (AbstractCallTreeView) getView();
        group.addActionLast(view.getHotSpotAction(), ImportContext.GROUP_FIRST);
        group.addSpacerLast(_Integer.valueOf(ImportContext.GROUP_LOW.intValue() + 1));
    }
}
