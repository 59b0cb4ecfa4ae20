/*
 * Handles load info from the agent: stores it on the controller, copies the array allocation
 * setting into the session when untracked, then has SetupDialogTask update the window and ask for
 * confirmation on the event thread while this thread waits. A refusal or a failed handoff yields
 * null; otherwise the progress dialog is scheduled to reappear and the session's launch
 * configuration is returned.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.session.Session;

import java.awt.EventQueue;

class LoadInfoHandler implements com.zendeno.core.comm.event.LoadInfoHandler {
	/**
	 * Read by SetupDialogTask to decide whether a refusal also cancels the pending request and
	 * disconnects.
	 */
	boolean initialFlag;
	/**
	 * Set by SetupDialogTask on the event thread, or here when the handoff throws.
	 */
	boolean failed;
	final ProfilingSessionController owner;

	public LoadInfoHandler(ProfilingSessionController owner, boolean initialFlag) {
		this.owner = owner;
		this.initialFlag = initialFlag;
	}

	@Override
	public SnapshotFilesMessage handleLoadInfo(final LoadInfo loadInfo) {
		this.owner.loadInfo = loadInfo;
		final Session session = this.owner.mainWindow.getSession2();
		// The array allocation flag of the JVM is taken over only for untracked load info.
		if (!loadInfo.isTracked()) {
			session.setRecordArrayAlloc(loadInfo.isArrayAllocation());
		}

		try {
			// invokeAndWait blocks until SetupDialogTask has run, so failed is settled before the
			// check below.
			EventQueue.invokeAndWait(new SetupDialogTask(this, loadInfo));
		} catch (Exception e) {
			this.failed = true;
			e.printStackTrace();
		}

		if (this.failed) {
			return null;
		} else {
			EventQueue.invokeLater(new ShowWindowTask(this));
			return session.buildLaunchConfig();
		}
	}
}
