/*
 * Returns the live memory view's histogram and identity cards to their default state;
 * LiveMemoryView.refreshInBackground queues it.
 */
package com.zendeno.frontend.views;

class RefreshTask implements Runnable
{
	final LiveMemoryView view;

	RefreshTask(LiveMemoryView view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		view.histogramView.showDefaultState();
		view.identityView.showDefaultState();
	}
}
