/*
 * Supplies the two fixed texts, one primary and one secondary, that the inherited call tree cell
 * renderer shows for the view passed to the constructor.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.frontend.calltree.ThreadTreeCellRenderer;

public class CallTreeMessage extends ThreadTreeCellRenderer {
    public CallTreeMessage(CallTreeView view) {
        super(view);
    }

    @Override
    protected String getPrimaryText() {
        return "Expecting call tree information";
    }

    @Override
    protected String getSecondaryText() {
        return "Further call tree information is unavailable because the profiled JVM has terminated";
    }

}
