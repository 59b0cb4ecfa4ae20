/*
 * Toggle for the call tree context that shows calling nodes. It passes the flags true, false to
 * CallTreeToggleAction and uses an outgoing-call icon. This mirrors ShowCalledNodesAction, which
 * passes false, true.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.viewactions.CallTreeToggleAction;
import com.zendeno.frontend.views.cpu.Messages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeContext;

public class ShowCallingNodesAction extends CallTreeToggleAction {
    /**
     * Loaded once for the class and applied to every instance in the constructor.
     */
    private static final ActionIcon outgoingIcon = Dialogs.loadActionIcon("call_outgoing.svg");

    public ShowCallingNodesAction(CallTreeContext callTreeContext) {
        super(callTreeContext, true, false);
        putValue(NAME, Messages.get("show.calling.nodes.action"));
        outgoingIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, Messages.get("show.calling.nodes.description"));
        setToolbarText(Messages.get("show.calling.nodes.toolbar"));
    }
}
