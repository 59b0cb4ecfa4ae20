package com.zendeno.frontend.views.memory.classtracker;

import com.zendeno.frontend.FrontendFrame;

/**
 * Refreshes the status bar for the class tracker view.
 */
class ViewRefreshTask implements Runnable
{
    final ClassTrackerView view;

    /**
     * Posted to the event thread from onResponse for the all-objects source.
     */
    ViewRefreshTask(ClassTrackerView v)
    {
        view = v;
    }

    @Override
    public void run()
    {
        FrontendFrame frame = (FrontendFrame) view.getSession();
        frame.getStatusBar().setView(view);
    }
}
