/*
 * Request that reads the BaseMessage prefix (optional header and count) and then one long value.
 * The value stays 0 until readFrom has run.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.AllocationSettings;

import java.io.IOException;

/**
 * Message with a long value.
 */
public class LongMessage extends BaseMessage {
  private long value;

  public LongMessage(AllocationSettings context) {
    super(context);
  }

  public long getValue() {
    return value;
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    super.readFrom(ds, agentVersion);
    value = ds.readLong();
  }

  @Override
  public boolean expectsResponse() {
    return true;
  }

  @Override
  public boolean isRequest() {
    return true;
  }
}
