/*
 * Action on a LockingHistoryGraph labelled "Remove Mark". It uses the spacer icon, starts disabled
 * and reports itself as long-running.
 */
package com.zendeno.frontend.view.monitor.history.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.locking.LockingHistoryGraph;
import com.zendeno.frontend.view.graph.BackgroundGraphAction;

import javax.swing.Action;

public class RemoveMarkAction extends BackgroundGraphAction {
    public RemoveMarkAction(LockingHistoryGraph lockingHistoryGraph) {
        super(lockingHistoryGraph);
        putValue(Action.NAME, "Remove Mark");
        putValue(Action.SHORT_DESCRIPTION, "Remove mark");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue("toolbarText", new String[] { "Remove", "Mark" });
        // Disabled at construction; nothing here enables it.
        setEnabled(false);
    }

    @Override
    public boolean isLongRunning() {
        return true;
    }

}
