/*
 * Load info handler that StartProfilingTask registers for the restarted connection. It has the
 * main window apply the new load info on the event thread, waits for that, and returns the
 * session's launch configuration. Unlike LoadInfoHandler it asks for no confirmation and still
 * returns a configuration when the handoff throws.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.response.LoadInfo;

import java.awt.EventQueue;

class ProfilerInfoHandler implements com.zendeno.core.comm.event.LoadInfoHandler {
	final ProfilingSessionController owner;
	ProfilerInfoHandler(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public SnapshotFilesMessage handleLoadInfo(final LoadInfo loadInfo) {
		try {
			EventQueue.invokeAndWait(new ApplyLoadInfoTask(this, loadInfo));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.owner.mainWindow.getSession2().buildLaunchConfig();
	}
}
