/*
 * Cell renderer for the call tree that only supplies the two status messages shown while call tree
 * data is expected and when it is unavailable.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.frontend.detail.tree.TreeNodeCellRenderer;

public class CallTreeStatusPanel extends TreeNodeCellRenderer
{
    public CallTreeStatusPanel(CallTreeView parent)
    {
        super(parent);
    }

    protected String getRunningText()
    {
        return "Expecting call tree information";
    }

    protected String getDetachedText()
    {
        return "Call tree information unavailable";
    }

}
