/*
 * Request that reads the BaseMessage prefix and then a list of object locations decoded by
 * SubtreeData.readNodes from the same stream. The two reads must happen in this order because the
 * list follows the prefix in the stream.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.List;

/**
 * Message containing a {@link List} of {@link ObjectLocation}s.
 */
public class ListMessage extends BaseMessage {
  private List<ObjectLocation> items;

  public ListMessage(AllocationSettings context) {
    super(context);
  }

  @Override
  public boolean isRequest() {
    return true;
  }

  @Override
  public boolean expectsResponse() {
    return true;
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    super.readFrom(ds, agentVersion);
    // items stays null until readFrom has run.
    items = SubtreeData.readNodes(ds, agentVersion);
  }

  public List<ObjectLocation> getItems() {
    return items;
  }
}
