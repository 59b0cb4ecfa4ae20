/*
 * Reads the prefix that agent messages share: one byte that, when it is 1, is followed by the
 * children of a call tree header, and then an int count. It also keeps an AllocationSettings
 * context fixed at construction. Subclasses call super.readFrom first and then read their own
 * payload from the same stream.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;

/**
 * Base class for messages with some common fields, see {@link #getHeader()},
 * {@link #getContext()} and {@link #getCount()}.
 *
 * @see #readFrom(AgentEvent, int)
 */
public abstract class BaseMessage extends ProfilingData {
  /**
   * Starts as an empty node so that readChildren has a target when no header is given. The header
   * constructor replaces it after this() has run.
   */
  private CallTreeNode2 header = new CallTreeNode2(0L, (short) 0);
  private int count;
  protected final AllocationSettings context;

  protected BaseMessage(CallTreeNode2 header) {
    this();
    this.header = header;
  }

  protected BaseMessage() {
    this(new AllocationSettings());
  }

  protected BaseMessage(AllocationSettings context) {
    this.context = context;
  }

  public CallTreeNode2 getHeader() {
    return header;
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    // The byte is always consumed. Any value other than 1 leaves the header as it was.
    if (ds.readByte() == 1) {
      header.readChildren(ds, null);
    }
    count = ds.readInt();
  }

  public AllocationSettings getContext() {
    return context;
  }

  public int getCount() {
    return count;
  }
}
