/*
 * Shows live objects as an AllObjectsView of type JFR_LIVE_OBJECTS. After each refresh, it pushes
 * the session's tracked objects as the selection into both the primary and secondary models, each
 * time with a new empty object set.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.heap.ClassInstanceInfo;
import com.zendeno.frontend.views.MemoryView;
import com.zendeno.frontend.views.ViewType;

import java.util.HashSet;
import java.util.Set;

public class LiveObjectsView extends AllObjectsView {

    public LiveObjectsView(MemoryView session) {
        super(session, ViewType.JFR_LIVE_OBJECTS);
    }

    @Override
    protected void onViewRefreshed() {
        super.onViewRefreshed();
        
        Set<ClassInstanceInfo> gced = getSession().getTrackedObjects();
        getModel().setSelection(false, gced, new HashSet());
        ((AggregateModel) getSecondaryModel()).setSelection(false, gced, new HashSet());
    }

    @Override
    public boolean isExpanded() {
        return true;
    }
}
