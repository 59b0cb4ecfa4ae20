/*
 * Holds one ProfilingData result and passes it to the owning controller's showHprofSaveResult when
 * run.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.response.ProfilingData;

class ApplyResultTask implements Runnable {
	final ProfilingData result;
	final ProfilingSessionController owner;
	ApplyResultTask(ProfilingSessionController owner, ProfilingData result){
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		this.owner.showHprofSaveResult(this.result);
	}
}
