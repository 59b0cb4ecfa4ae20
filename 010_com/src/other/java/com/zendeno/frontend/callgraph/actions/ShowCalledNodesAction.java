/*
 * Toggle for the call tree context that shows called nodes. It passes the flags false, true to
 * CallTreeToggleAction and uses an incoming-call icon. The sibling actions pass true, false for
 * calling nodes and true, true for both, so the second flag pairs with called nodes.
 */
package com.zendeno.frontend.callgraph.actions;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.viewactions.CallTreeToggleAction;
import com.zendeno.frontend.views.cpu.Messages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeContext;

public class ShowCalledNodesAction extends CallTreeToggleAction {
    /**
     * Loaded once for the class and applied to every instance in the constructor.
     */
    private static final ActionIcon incomingIcon = Dialogs.loadActionIcon("call_incoming.svg");

    public ShowCalledNodesAction(CallTreeContext callTreeContext) {
        super(callTreeContext, false, true);
        putValue(NAME, Messages.get("show.called.nodes.action"));
        incomingIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, Messages.get("show.called.nodes.description"));
        setToolbarText(Messages.get("show.called.nodes.toolbar"));
    }
}
