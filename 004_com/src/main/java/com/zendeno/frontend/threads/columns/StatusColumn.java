/*
 * Column that shows each thread's state. A live thread's status comes from the view's
 * ThreadStatusResolver, while an ended thread shows DEAD. Sorting ranks statuses through the same
 * resolver and counts a null status as rank 0, and cells are displayed through a
 * ThreadStatusModel.
 */
package com.zendeno.frontend.threads.columns;

import com.welneria.framework.gui.components.ButtonPanelBase;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.core.heap2.ThreadStatus2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.table.ContentElement;
import com.zendeno.frontend.threaddump.ThreadStatusResolver;
import com.zendeno.frontend.threaddump.ThreadTableView;
import com.zendeno.frontend.views.toolbar.threads.ThreadStatusModel;

public class StatusColumn extends ThreadColumn {
    public StatusColumn(ThreadTableView threadView) {
        super(FrontendMessages.getMessage("status.column"), threadView);
    }

    @Override
    public Object getValue(ThreadInfo2 threadInfo) {
        // 线程仍存活时解析其当前状态
        if (threadInfo.getThreadEndTime() < 0) {
            // The view's status resolver must be a ThreadStatusResolver, or the cast throws
            // ClassCastException.
            return ((ThreadStatusResolver) getThreadView().getStatusResolver()).resolve(threadInfo);
        }
        // A non-negative end time means the thread has ended, so DEAD is returned without asking
        // the resolver.
        return ThreadStatus2.DEAD;
    }

    @Override
    protected ContentElement getContentType() {
        return ContentElement.CUSTOM;
    }

    @Override
    protected ButtonPanelBase createModel() {
        return new ThreadStatusModel();
    }

    @Override
    protected int getPreferredWidth() {
        return 80;
    }

    @Override
    protected int getSortOrder() {
        return 2;
    }

    @Override
    public int compare(ThreadInfo2 threadInfo1, ThreadInfo2 threadInfo2) {
        // Both threads go through the resolver whatever their end time, so the ordering follows
        // the resolved status rank.
        ThreadStatus2 status1 = ((ThreadStatusResolver) getThreadView().getStatusResolver()).resolve(threadInfo1);
        ThreadStatus2 status2 = ((ThreadStatusResolver) getThreadView().getStatusResolver()).resolve(threadInfo2);
        // Rank difference: ranks 3 and 1 give 2, so the first thread sorts after the second; equal
        // ranks give 0.
        return getStatusRank(status1) - getStatusRank(status2);
    }

    private int getStatusRank(ThreadStatus2 status) {
        // A null status from the resolver counts as rank 0, so compare does not throw on it.
        if (status == null) {
            return 0;
        }
        return status.getRank();
    }
}
