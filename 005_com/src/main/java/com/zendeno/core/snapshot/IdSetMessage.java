/*
 * Reads a sequence of long ids, each preceded by a true flag and ended by false, then an optional
 * name preceded by its own flag. Ids are added to the existing set, so a second readFrom adds to
 * the first. The name stays as it was when the flag is false.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.collections.api.LongCollection;
import com.zendeno.core.util.primitive.sets.LongHashSet;
import com.zendeno.core.collections.api.sets.LongSet;

import java.io.IOException;

/**
 * Message that carries a {@link LongSet} of IDs and an optional name.
 */
public class IdSetMessage extends ProfilingData {
  private LongSet ids = new LongHashSet();
  private String name;

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    boolean hasId = ds.readBoolean();
    while (hasId) {
      ids.add(ds.readLong());
      hasId = ds.readBoolean();
    }
    boolean hasName = ds.readBoolean();
    if (hasName) {
      name = ds.readUTF();
    }
  }

  public String getName() {
    return name;
  }

  public LongCollection getIds() {
    return ids;
  }

  @Override
  public boolean isRequest() {
    return false;
  }

  @Override
  public boolean expectsResponse() {
    return false;
  }
}
