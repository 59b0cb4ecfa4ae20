/*
 * Bundles an attach result's type and id with a command name, an agent connection and a payload
 * attacher.
 */
package com.zendeno.frontend.remote;

import com.zendeno.attach.Attachable;
import com.zendeno.attach.settings.AttachResult;

public class AgentCommand extends AttachResult {
	/**
	 * Package-private and final, so only code in this package reads these, and none reassigns
	 * them.
	 */
	final String commandName;
	final Attachable agentConnection;
	final RemoteAgentAttacher payload;

	public AgentCommand(int type, long id, String commandName, Attachable agentConnection, RemoteAgentAttacher payload) {
		super(type, id);
		this.commandName = commandName;
		this.agentConnection = agentConnection;
		this.payload = payload;
	}
}
