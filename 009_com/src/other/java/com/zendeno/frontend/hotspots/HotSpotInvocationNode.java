/*
 * Tree node for hot spot invocations whose record details are the localized invocation prefix.
 * HotSpotBacktraceTab puts the same prefix in front of its node labels.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.threadtree.TimeTreeLabelBase;

public class HotSpotInvocationNode extends TimeTreeLabelBase
{
    /**
     * Built once, when the class initializes, by adding a space after the localized text, and
     * shared by every node and by the backtrace tab.
     */
    public static final String invocationPrefix = CommonViewsMessages.getString("hot.spot.invocation.prefix") + " ";

    public HotSpotInvocationNode (CallTreeNode coreNode, CallTreeModel model)
    {
        super(coreNode, model);
    }

    @Override
    public String getRecordDetails ()
    {
        return invocationPrefix;
    }
}
