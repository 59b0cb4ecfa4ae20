/*
 * Base ResultSet that answers every query with a placeholder. Records, trees, summary, status,
 * sort order and snapshot are null; busy, empty and sorted are false; ready is true. Subclasses
 * override only the parts they provide.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.allocation3.AllocationTreeNode;

public abstract class NullResultSet implements ResultSet {

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public ClassOrArrayKey[] getRecords() {
        return null;
    }

    @Override
    public AllocationTreeNode getTree() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Reports not empty even though getRecords returns null, so callers relying on isEmpty
        // must still handle a null array.
        return false;
    }

    @Override
    public AggregationLevel getSummary() {
        return null;
    }

    @Override
    public AllocationTreeNode getFilter() {
        return null;
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public ProfileEvent getStatus() {
        return null;
    }

    @Override
    public SortOrder getSortOrder() {
        return null;
    }

    @Override
    public TrackingSet getSnapshot() {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
