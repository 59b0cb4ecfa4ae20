/*
 * Runnable that calls update() on one ClassTracker; ClassTrackerView.updateCounts hands one to
 * FrontendUtil.invokeSafely after each appended sample.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.zendeno.core.stats.ClassTracker;

/**
 * Notifies the counter about its new value.
 */
class CountRefreshTask implements Runnable
{
    final ClassTrackerView view;

    final ClassTracker counter;

    CountRefreshTask(ClassTrackerView view,
                     ClassTracker counter)
    {
        this.view = view;
        this.counter = counter;
    }

    @Override
    public void run()
    {
        counter.update();
    }
}
