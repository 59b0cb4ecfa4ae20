/*
 * A message with no payload: readFrom consumes nothing from the stream, and it is neither a
 * request nor expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public class EmptyProfilingData extends ProfilingData
{
  public EmptyProfilingData () {
  }

  @Override
  public boolean isRequest () {
    return false;
  }

  @Override
  public boolean expectsResponse () {
    return false;
  }

  @Override
  public void readFrom (AgentEvent in, int version) throws IOException {
  }
}
