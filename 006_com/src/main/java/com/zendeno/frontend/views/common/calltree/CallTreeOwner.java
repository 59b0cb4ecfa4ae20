package com.zendeno.frontend.views.common.calltree;

import com.zendeno.frontend.threads.selector.ThreadSelection;

/**
 * The view that holds the CPU views (CpuView): it applies a new thread selection to them and
 * refreshes or reloads them.
 */
public interface CallTreeOwner {

    void applySelection(ThreadSelection threadSelection);

    void refreshView();

    void reloadView();
}
