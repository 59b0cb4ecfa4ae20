/*
 * Runnable that passes one progress event to a SnapshotPendingPanel's showResult when run, so the
 * call can be scheduled rather than made at once.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.core.comm.event.ProgressAvailableEvent;

class DeferredCall implements Runnable
{
	final ProgressAvailableEvent request;
	final SnapshotPendingPanel owner;
	
	DeferredCall(SnapshotPendingPanel owner, ProgressAvailableEvent request)
	{
		this.owner = owner;
		this.request = request;
	}
	
	public void run()
	{
		owner.showResult(this.request);
	}
}
