/*
 * Reads an int count followed by that many longs and appends them to items. readFrom never clears
 * the list, so repeated reads, or a list passed to the constructor, keep their earlier entries. A
 * count of zero or less reads nothing.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for messages containing a {@link List} of longs.
 */
public abstract class LongListMessage extends ProfilingData {
  private final List<Long> items;

  public LongListMessage() {
    this(new ArrayList<>());
  }

  public LongListMessage(List<Long> items) {
    // The list is kept by reference, and readFrom adds to it, so it has to accept additions.
    this.items = items;
  }

  public List<Long> getItems() {
    return items;
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    int count = ds.readInt();
    for (int i = 0; i < count; ++i) {
      items.add(ds.readLong());
    }
  }

  @Override
  public boolean expectsResponse() {
    return false;
  }

  @Override
  public boolean isRequest() {
    return false;
  }
}
