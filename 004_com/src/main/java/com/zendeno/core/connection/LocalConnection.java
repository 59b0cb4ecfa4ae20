/*
 * Opens a connection to an agent created for the current process, then turns thread recording off.
 */
package com.zendeno.core.connection;

import com.zendeno.core.config.AgentFactory;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.request.FlagRequest;

import java.io.IOException;

public class LocalConnection extends AgentConnection
{
  public LocalConnection()
    throws IOException
  {
    this.agent = AgentFactory.create(this);
    // connect() blocks until the agent is up or throws, so the command below is only sent on a
    // working connection.
    connect();
    this.agent.executeCommand(CommandType.SET_RECORD_THREAD, new FlagRequest(false));
  }
}
