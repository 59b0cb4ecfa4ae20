/*
 * Bundles one command for a session: its command type, the agent command object, an arbitrary
 * payload and a callback config. Only the command type appears in the string form.
 */
package com.zendeno.core.client;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.events.AgentConfig;

public class ClientRequest {
  final CommandType commandType;
  final Object payload;
  final ObjectReadable agentCommand;
  final AgentConfig callback;

  ClientRequest(CommandType commandType, ObjectReadable agentCommand, Object payload, AgentConfig callback) {
    this.commandType = commandType;
    this.agentCommand = agentCommand;
    this.payload = payload;
    this.callback = callback;
  }

  @Override
  public String toString() {
    return "command type: " + commandType;
  }
}
