/*
 * Runs on the event thread for LoadInfoHandler: hides the progress dialog, updates the main window
 * from the load info and asks for confirmation, storing a refusal in the handler's failed flag.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.frontend.installer.IdeCommunicator;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;

class SetupDialogTask implements Runnable {
	final LoadInfo loadInfo;
	final LoadInfoHandler handler;
	SetupDialogTask(LoadInfoHandler handler, LoadInfo loadInfo){
		this.handler = handler;
		this.loadInfo = loadInfo;
	}

	@Override
	public void run() {
		this.handler.owner.progressDialog.setVisible(false);
		this.handler.owner.mainWindow.updateFromInfo(this.loadInfo);
		this.handler.failed = !this.handler.owner.mainWindow.confirmSnapshot(this.loadInfo);
		// Only with initialFlag set does a refusal tear down: if an IDE communicator and a pending
		// request both exist, the request is cancelled and the agent is sent KILL; the session is
		// marked disconnected either way.
		if (this.handler.failed && this.handler.initialFlag) {
			IdeCommunicator communicator = this.handler.owner.mainWindow.getResponseHandler();
			AbstractProfilingRequest request = this.handler.owner.mainWindow.getPendingRequest();
			if (communicator != null && request != null) {
				communicator.sendCancelRequest(request);
				this.handler.owner.connection.send(EvalRequestType.KILL);
			}

			this.handler.owner.onDisconnected();
		}

	}
}
