/*
 * Adds a flame graph colorization marker for the class of the selected node. The name comes from
 * ColorizationAction.findNodeName, which yields null when there is no selection, no call info, or
 * no resolved class.
 */
package com.zendeno.frontend.nodeactions;

import com.zendeno.frontend.base.stacktrace.display.Icons;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.flamegraph.FlameGraphMarkers;

public class AddClassColorizationAction extends ColorizationAction
{
    public AddClassColorizationAction (FlameGraphMarkers markers)
    {
        super (markers);
        setLabel(CommonViewsMessages.getString ("add.class.colorization.action"));
        putValue("SmallIcon", Icons.CLASS_COLORIZATION);
    }

    @Override
    protected String getTargetName ()
    {
        return findNodeName(getSelection(), getContext());
    }
}
