/*
 * A message carrying a single long timestamp, read by readFrom with the version argument ignored;
 * it is neither a request nor expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public class TimestampData extends ProfilingData
{
  private long timestamp;

  public long getTimestamp () {
    return timestamp;
  }

  @Override
  public void readFrom (AgentEvent in, int version) throws IOException {
		timestamp = in.readLong();
	}

	@Override
  public boolean expectsResponse () {
		return false;
	}

	@Override
  public boolean isRequest () {
		return false;
	}
}
