/*
 * Restarts the agent connection after profiling settings change. It stops the timers, flushes and
 * disconnects, posts a reset of the session view, pauses 300 ms, then registers a
 * ProfilerInfoHandler on the same port, starts the connection and adds a settings-updated bookmark
 * at the current time.
 */
package com.zendeno.frontend;

import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;

import java.io.IOException;

class StartProfilingTask implements Runnable {
	final ProfilingSessionController owner;
	StartProfilingTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.cancelTimers(true);
		// Flushing before the disconnect lets requests already sent be answered first.
		this.owner.flushConnection();

		try {
			this.owner.connection.disconnect(false);
		} catch (IOException e) {
			this.owner.reportHeapDumpStoreError(e);
		}

		FrontendUtil.invokeSafely(new NotifySettingsTask(this));

		try {
			Thread.sleep(300L);
		} catch (InterruptedException ignored) {
			;
		}

		// Set before start so the flag is already true when the new connection reports.
		this.owner.parametersPending = true;
		this.owner.registerLoadInfoHandler(new ProfilerInfoHandler(this.owner), this.owner.connection.getPort());
		this.owner.connection.start();
		SnapshotView snapshotView = this.owner.mainWindow.getSessionView();
		snapshotView.addRecord(new Bookmark(BookmarkType.PROFILING_SETTINGS_UPDATED, snapshotView.getCurrentTime()), this.owner.mainWindow.getSessionView());
	}
}
