/*
 * Configures a CallTreeToggleAction with the outgoing-references name, tooltip and an icon,
 * passing a fixed pair of flags to the superclass.
 */
package com.zendeno.frontend.graph.action;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.viewactions.CallTreeToggleAction;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class ShowOutgoingReferencesAction extends CallTreeToggleAction {
    private static final ActionIcon callIncomingIcon = Dialogs.loadActionIcon("call_incoming.svg");

    public ShowOutgoingReferencesAction() {
        // ShowIncomingReferencesAction passes the reverse pair (true, false), so the two flags are
        // what tell these toggles apart.
        super(false, true);
        setActionName(HeapWalkerMessages.getString("show.outgoing.references.action"));
        callIncomingIcon.applyTo(this);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.outgoing.references.description"));
    }
}
