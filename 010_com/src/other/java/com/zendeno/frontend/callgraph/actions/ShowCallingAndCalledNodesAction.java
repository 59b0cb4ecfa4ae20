/*
 * Toggle that passes true for both flags to CallTreeToggleAction, combining the calling and called
 * variants. It sets a name, tooltip and toolbar text, but unlike the single-direction variants it
 * sets no icon.
 */
package com.zendeno.frontend.callgraph.actions;

import com.zendeno.frontend.viewactions.CallTreeToggleAction;
import com.zendeno.frontend.views.cpu.Messages;
import com.zendeno.frontend.views.cpu.callgraph.CallTreeContext;

public class ShowCallingAndCalledNodesAction extends CallTreeToggleAction {
    public ShowCallingAndCalledNodesAction(CallTreeContext callTreeContext) {
        super(callTreeContext, true, true);
        putValue(NAME, Messages.get("show.calling.and.called.nodes.action"));
        putValue(SHORT_DESCRIPTION, Messages.get("show.calling.and.called.nodes.description"));
        setToolbarText(Messages.get("show.calling.and.called.nodes.toolbar"));
    }
}
