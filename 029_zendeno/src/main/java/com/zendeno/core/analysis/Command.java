/*
 * Holds one command: its CommandType, the request for the agent side, a free-form payload and the
 * listener to report to. handleCommand dispatches on type, and JfrAnalysis casts agentCommand to
 * Request.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.model.events.EventSink;

public class Command {
	final CommandType type;
	final Object payload;
	final ProfileSerializable agentCommand;
	final EventSink listener;

	Command(CommandType type, ProfileSerializable agentCommand, Object payload, EventSink listener) {
		this.type = type;
		this.agentCommand = agentCommand;
		this.payload = payload;
		this.listener = listener;
	}

	@Override
	public String toString() {
		return "command type: " + type;
	}
}
