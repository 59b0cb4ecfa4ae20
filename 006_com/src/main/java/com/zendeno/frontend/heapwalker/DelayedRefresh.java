/*
 * Runnable queued by MessageHandler that asks the heap walker view to process its pending loads.
 */
package com.zendeno.frontend.heapwalker;

class DelayedRefresh implements Runnable
{
	final MessageHandler parent;

	DelayedRefresh(final MessageHandler messageHandler)
	{
		this.parent = messageHandler;
	}

	@Override
	public void run()
    {
		this.parent.view.processPendingLoads();
    }
}
