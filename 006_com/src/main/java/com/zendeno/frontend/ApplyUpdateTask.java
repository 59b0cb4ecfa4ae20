/*
 * Holds one ProfilingData result and passes it to the owning controller's showSnapshotSaveResult
 * when run.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.response.ProfilingData;

class ApplyUpdateTask implements Runnable {
	final ProfilingData result;
	final ProfilingSessionController owner;
	ApplyUpdateTask(ProfilingSessionController owner, ProfilingData result){
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		this.owner.showSnapshotSaveResult(this.result);
	}
}
