/*
 * Package-private holder for one command: its type, the agent channel, its payload, and an id that
 * JfrSession copies into the reply.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.channel.AgentChannel;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.session.CommandPayload;

class Command2 {
	CommandType type;
	AgentChannel agent;
	CommandPayload payload;
	int id;

	Command2(CommandType type, AgentChannel agent, CommandPayload payload, int id) {
		this.type = type;
		this.agent = agent;
		this.payload = payload;
		this.id = id;
	}
	
	@Override
	public String toString() {
		return "command type: " + type + ", id: " + id;
	}
}
