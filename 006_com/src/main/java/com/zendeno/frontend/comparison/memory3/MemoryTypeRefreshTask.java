/*
 * Runnable that MemoryTypeStep hands to the wizard after queuing snapshot analysis; it re-applies
 * which pool selectors are enabled.
 */
package com.zendeno.frontend.comparison.memory3;

class MemoryTypeRefreshTask implements Runnable
{
    final MemoryTypeStep step;

    MemoryTypeRefreshTask(MemoryTypeStep step)
    {
        this.step = step;
    }

    @Override
    public void run()
    {
        step.updatePoolsEnabled();
    }
}
