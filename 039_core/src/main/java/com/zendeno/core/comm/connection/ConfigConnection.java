/*
 * Connects to a locally created agent session that is driven by a configuration file. The file
 * defaults to a path under the user's home directory when none is given. Event handling is
 * overridden: connect waits for a ConnectionResponse rather than for CONNECTION_ESTABLISHED. That
 * response's failure flag then decides whether connect throws. Requests to record CPU data or
 * allocations are ignored.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.SessionFactory;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.response.ConnectionResponse;
import com.zendeno.core.comm.response.ResponseBase;
import com.zendeno.core.session.SessionData;

import java.io.File;
import java.io.IOException;

public class ConfigConnection extends BaseConnection {
	public ConfigConnection(File agentLocation, File configFile) throws IOException {
		SessionData sessionData = new SessionData(null, null);
		// With no config file given, the default is config.xml under .zendeno5 in the user's
		// home directory.
		if (configFile == null) {
			configFile = new File(System.getProperty("user.home"), ".zendeno5/config.xml");
		}
		session = SessionFactory.createLocal(this, agentLocation, 11, sessionData, configFile);
		connect();
	}

	@Override
	public void onEvent(AgentComEvent event) {
		boolean handled = false;
		if (event.getType() == AgentComEvent.EventType.CONNECTION_ESTABLISHED) {
			// Marked handled without releasing the latch, so connect keeps waiting for the
			// ConnectionResponse rather than returning here.
			handled = true;
		}
		else if (event.getType() == AgentComEvent.EventType.DATA_AVAILABLE) {
			ResponseBase response = event.getData();
			if (response instanceof ConnectionResponse) {
				ConnectionResponse cr = (ConnectionResponse)response;
				// failed is assigned before the release so connect reads the agent's verdict when
				// it wakes. The assignment can also clear an earlier failure.
				failed = cr.isFailed();
				handled = true;
				signalResponse();
			}
		}

		// Every other event, including non-connection data responses, falls through to the base
		// handling.
		if (!handled) {
			super.onEvent(event);
		}
	}

	/**
	 * Deliberately empty: no SET_RECORD_CPU command is sent for this connection type, and the same
	 * holds for allocations below.
	 */
	@Override
	public void recordCpuData(boolean record) {
	}

	@Override
	public void recordAllocations(boolean record) {
	}
}
