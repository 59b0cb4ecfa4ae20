/*
 * Configures a CallTreeToggleAction with the incoming-references name, tooltip and an icon,
 * passing a fixed pair of flags to the superclass.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.viewactions.CallTreeToggleAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class ShowIncomingReferencesAction extends CallTreeToggleAction {
    private static final ActionIcon callOutgoingIcon = Dialogs.loadActionIcon("call_outgoing.svg");

    public ShowIncomingReferencesAction() {
        // ShowOutgoingReferencesAction passes the reverse pair (false, true), so the two flags are
        // what tell these toggles apart.
        super(true, false);
        setActionName(HeapWalkerMessages.getString("show.incoming.references.action"));
        callOutgoingIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.incoming.references.description"));
    }
}
