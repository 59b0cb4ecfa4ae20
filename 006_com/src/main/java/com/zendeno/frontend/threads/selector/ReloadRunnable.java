/*
 * Carries a thread collection to a later ThreadSelectorModel.rebuildRows call, so that setThreads
 * can hand the row rebuild to FrontendUtil.invokeSafely.
 */
package com.zendeno.frontend.threads.selector;

import java.util.Collection;

class ReloadRunnable implements Runnable {
    final Collection threads;
    final ThreadSelectorModel model;
    ReloadRunnable(ThreadSelectorModel model, Collection threadInfos) {
        this.model = model;
        this.threads = threadInfos;
    }
    @Override
    public void run() {
        model.rebuildRows(threads);
    }
}
