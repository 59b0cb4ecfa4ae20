/*
 * Run by ProfilerInfoHandler through EventQueue.invokeAndWait, so the main window applies the load
 * info on the event dispatch thread while the handler waits.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.response.LoadInfo;

class ApplyLoadInfoTask implements Runnable {
	final LoadInfo loadInfo;
	final ProfilerInfoHandler handler;
	ApplyLoadInfoTask(ProfilerInfoHandler handler, LoadInfo loadInfo){
		this.handler = handler;
		this.loadInfo = loadInfo;
	}

	@Override
	public void run() {
		this.handler.owner.mainWindow.updateFromInfo(this.loadInfo);
	}
}
