/*
 * Declares what a call tree view offers to its actions and panels: the root and subtree actions,
 * whether tracking is on, the listed node locations, its filter panel and the current plan of
 * removed nodes.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.actions.RemoveSubTreeAction;
import com.zendeno.frontend.calltree.actions.ResetRootAction;
import com.zendeno.frontend.calltree.actions.RestoreSubTreesAction;
import com.zendeno.frontend.calltree.actions.SetRootAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.util.List;

public interface CallTreeView {
    SetRootAction getSettings();

    ResetRootAction getSiteFilter();

    RemoveSubTreeAction getHotSpotType();

    void refresh3();

    RestoreSubTreesAction getRemovalDisplay();

    boolean isTracking();

    List<ObjectLocation> getNodes();

    ViewFilterPanel<?> getTree();

    RemovalPlan getRemovedNodes();
    
    /**
     * Reports thread status as available unless an implementation overrides it.
     */
    default boolean hasThreadStatus() {
        return true;
    }
}
