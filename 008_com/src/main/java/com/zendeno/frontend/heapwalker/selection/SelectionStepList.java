/*
 * Builds the fixed sequence of seven heap actions that a FilterList steps through, each taken from
 * the owning ProfileViewPanel. The sequence counts as skippable whenever that panel's current view
 * is hidden.
 */
package com.zendeno.frontend.heapwalker.selection;

import com.zendeno.frontend.heap.filter.FilterList;
import com.zendeno.frontend.heap.actions.HeapAction;

import java.util.ArrayList;
import java.util.List;

public class SelectionStepList extends FilterList<HeapAction>
{
    private ProfileViewPanel owner;


    public SelectionStepList(ProfileViewPanel owner)
    {
        // Assigned before initialize() so that createSteps and isSkippable, which both read owner,
        // never see it as null if initialize reaches them.
        this.owner = owner;
        initialize();
    }

    @Override
    protected List<HeapAction> createSteps()
    {
        List<HeapAction> result = new ArrayList<HeapAction>();
        result.add(owner.getObjectSummaryItem());
        result.add(owner.getChronoItem());
        result.add(owner.getHistogramItem());
        result.add(owner.getOutgoingReferencesItem());
        result.add(owner.getHprofItem());
        result.add(owner.getRetainedSizeItem());
        result.add(owner.getClassFilterItem());
        return result;
    }

    @Override
    protected boolean isSkippable()
    {
        return !owner.isCurrentViewVisible();    // skippable except when current view is showing
    }
}
