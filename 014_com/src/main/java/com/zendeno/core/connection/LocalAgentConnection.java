/*
 * Creates an in-process agent channel, blocks in connect() until it succeeds or fails, then sends
 * a thread-recording trigger list built with false.
 */
package com.zendeno.core.connection;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.ChannelFactory;
import com.zendeno.core.recording.TriggerList;

import java.io.IOException;

public class LocalAgentConnection extends AgentConnection {
  public LocalAgentConnection() throws IOException {
    agent = ChannelFactory.createLocal(this);
    connect();
    agent.send(CommandType.SET_RECORD_THREAD, new TriggerList(false));
  }
}
