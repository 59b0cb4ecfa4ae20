/*
 * Shows incoming references for the current object set, taking its data from the controller's set
 * state. In graph mode it loads the outgoing tree instead of the incoming one. Its cumulated flag
 * follows graph mode, which also decides whether ReferencesView filters out excluded records.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.message.ReferenceType;
import com.zendeno.core.comm.messages.ReferenceEntriesMessage;
import com.zendeno.frontend.heapwalker.ObjectSetModel;
import com.zendeno.frontend.heapwalker.classes.ReferencesTab;
import com.zendeno.frontend.view.HeapWalkerView;

public class CumulatedInReferences extends ReferencesView
{
    private static final String CUMULATED_IN_KEY = "zendeno.views.heapwalker.references.cumulatedIn";

    public CumulatedInReferences(ReferencesTab parent, HeapWalkerView profileView)
    {
        super(parent, profileView);
        setName("Cumulated incoming references");
    }

    public String getViewKey()
    {
        return CUMULATED_IN_KEY;
    }

    public void loadReferences()
    {
        ObjectSetModel setState = getProfileData().getSetState();
        ReferenceEntriesMessage sendTree;
        // The branch follows graph mode, so the same view shows either tree depending on the tab's
        // state.
        if (getReferencesTab().isGraphMode()) sendTree = setState.getOutgoingTree();
        else sendTree = setState.getIncomingTree();
        showReferences(sendTree);
    }

    // from ReferencesView

    protected ReferenceType getReferenceKind()
    {
        return ReferenceType.INCOMING;
    }

    public boolean isCumulated()
    {
        // When this is true, setObjects rejects a set whose records are all excluded, and
        // getFilteredObjects keeps only the included ones.
        return getReferencesTab().isGraphMode();
    }
}
