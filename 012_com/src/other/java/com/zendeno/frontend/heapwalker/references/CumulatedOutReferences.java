/*
 * Outgoing-reference view that shows the set state's allocation tree. It is never cumulated, so
 * setObjects skips the all-excluded check and getFilteredObjects keeps every record unless a
 * caller passes true explicitly.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.comm.message.ReferenceType;
import com.zendeno.frontend.heapwalker.classes.ReferencesTab;
import com.zendeno.frontend.view.HeapWalkerView;

public class CumulatedOutReferences extends ReferencesView
{
    private static final String CUMULATED_OUT_KEY = "zendeno.views.heapwalker.references.cumulatedOut";

    public CumulatedOutReferences(ReferencesTab parent, HeapWalkerView profileView)
    {
        super(parent, profileView);
        setName("Cumulated outgoing references");
    }

    public String getViewKey()
    {
        return CUMULATED_OUT_KEY;
    }

    public void loadReferences()
    {
        // The allocation tree is passed straight to showReferences. If it is null, the parent view
        // is reset and no rows are set.
        showReferences(getProfileData().getSetState().getAllocationTree());
    }

    // from ReferencesView

    protected ReferenceType getReferenceKind()
    {
        return ReferenceType.OUTGOING;
    }

    public boolean isCumulated()
    {
        return false;
    }
}
