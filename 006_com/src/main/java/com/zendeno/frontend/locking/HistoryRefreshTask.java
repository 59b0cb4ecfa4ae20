/*
 * Runnable queued by HistoryGraphView2.refreshHistory that sets the canvas length to the session
 * view's current time minus its time in seconds and then redraws the canvas.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;

class HistoryRefreshTask implements Runnable
{
    final HistoryGraphView2 view;

    HistoryRefreshTask(HistoryGraphView2 view)
    {
        this.view = view;
    }

    public void run()
    {
        SnapshotView session = ((FrontendFrame)view.getSession()).getSessionView();
        view.getCanvas().setLength(session.getCurrentTime() - session.getTimeInSeconds());
        view.getCanvas().refreshView();
    }
}
