/*
 * Runnable for the event thread that passes the collected heap and non-heap pool names to the
 * memory-type page.
 */
package com.zendeno.frontend.comparison.memory3;

class HeapStatisticsRefreshTask implements Runnable
{
    final HeapStatisticsStep step;

    HeapStatisticsRefreshTask(HeapStatisticsStep step)
    {
        this.step = step;
    }

    @Override
    public void run()
    {
        step.memoryTypeStep.setPools(step.heapItems, step.nonHeapItems);
    }
}
