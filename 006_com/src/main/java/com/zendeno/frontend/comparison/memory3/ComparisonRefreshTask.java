/*
 * Runnable for the event thread that passes a comparison step's shared bookmarks to its value-type
 * page.
 */
package com.zendeno.frontend.comparison.memory3;

class ComparisonRefreshTask implements Runnable
{
    final AbstractComparisonStep step;

    ComparisonRefreshTask(AbstractComparisonStep step)
    {
        this.step = step;
    }

    @Override
    public void run()
    {
        step.telemetryStep.setBookmarks(step.commonItems);
    }
}
