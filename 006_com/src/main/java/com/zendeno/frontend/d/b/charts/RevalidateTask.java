/*
 * Queued by ChartBase.getHeaderSize after a width change; refreshes the owning graph's chart.
 */
package com.zendeno.frontend.d.b.charts;

class RevalidateTask implements Runnable
{
    final ChartBase owner;

    RevalidateTask(ChartBase owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.data.getChart().refresh();
    }
}
