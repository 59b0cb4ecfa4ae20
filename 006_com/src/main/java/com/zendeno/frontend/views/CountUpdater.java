/*
 * Runnable that shows the size of a CpuView's pending method list as the status bar's item count.
 * For example, three pending methods give setItemCount(3).
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.FrontendFrame;

class CountUpdater implements Runnable {
    final CpuView view;
    
    CountUpdater(CpuView view) {
        this.view = view;
    }
    
    @Override
    public void run() {
        FrontendFrame frame = (FrontendFrame) view.getSession();
        frame.getStatusBar().setItemCount(view.pendingItems.size());
    }
}
