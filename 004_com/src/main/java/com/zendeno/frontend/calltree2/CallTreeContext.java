/*
 * Declares what a call tree view draws from its surroundings. That covers the root and subtree
 * removal actions, a refresh hook, whether the session is live, the selected frame locations, the
 * calculation parameter and the current set of removed nodes.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.display.base.CalculationParameter;
import com.zendeno.frontend.tree.action.RemoveSubTreeAction;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.tree.action.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.tree.action.SetAsRootAction;
import com.zendeno.frontend.views.toolbar.calltree2.removal.RemovedNodes;

import java.util.List;

public interface CallTreeContext
{
    SetAsRootAction getTreeActions();

    ResetRootAction getButtonFactory();

    RemoveSubTreeAction getPanelFactory();

    void refresh();

    RestoreRemovedSubTreesAction getRemovalFactory();

    boolean isLiveSession();

    List<FrameLocation> getSelectedKeys();

    CalculationParameter<?> getCalculationParameter();

    RemovedNodes getRemovedNodeSet();

    /**
     * Returns true unless an implementation overrides it, so by default every context reports that
     * thread status is available.
     */
    default boolean hasThreadStatus()
    {
        return true;
    }
}
