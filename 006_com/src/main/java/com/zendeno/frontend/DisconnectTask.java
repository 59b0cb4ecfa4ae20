/*
 * Reacts to the agent connection ending, given the event type that caused it. If a progress dialog
 * is showing, only that dialog is finished; otherwise a running session is marked disconnected,
 * its timers cancelled, the session view's update finished and an open terminal told. In both
 * branches an open terminal frame is then told that the process ended.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.frontend.selection.TerminalFrame;

class DisconnectTask implements Runnable {
	final AgentEventType status;
	final ProfilingSessionController owner;
	DisconnectTask(ProfilingSessionController owner, AgentEventType status){
		this.owner = owner;
		this.status = status;
	}

	@Override
	public void run() {
		TerminalFrame terminalFrame = this.owner.mainWindow.getSyncDialog();
		if (this.owner.progressDialog != null && this.owner.progressDialog.isVisible()) {
			this.owner.progressDialog.finish();
		} else if (this.owner.running) {
			this.owner.onDisconnected();
			this.owner.cancelTimers(false);
			this.owner.mainWindow.getSessionView().finishUpdate();
			if (terminalFrame != null) {
				terminalFrame.writeOutput("\nZendeNo> Disconnected.\n");
			}

			// Only CONNECTION_LOST, and only while profilingPending is false, goes on to
			// handleVmTermination; other statuses end here.
			if (this.status == AgentEventType.CONNECTION_LOST && !this.owner.profilingPending) {
				this.owner.handleVmTermination();
			}
		}

		if (terminalFrame != null) {
			terminalFrame.onProcessEnded();
		}

	}
}
