/*
 * Immutable pair of a thread id and an index, written as a long followed by an int and compared by
 * value.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;

import java.io.IOException;

public class LongIntPayload implements AgentChannel {
  private final long threadId;
  private final int index;

  public LongIntPayload(long threadId, int index) {
    this.threadId = threadId;
    this.index = index;
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException {
    heapVisitor.writeLong(threadId);
    heapVisitor.writeInt(index);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // getClass is used rather than instanceof, so an instance of a subclass never equals a plain
    // LongIntPayload, even when both fields match.
    if ((other == null) || (getClass() != other.getClass())) {
      return false;
    }

    LongIntPayload that = (LongIntPayload)other;

    return (threadId == that.threadId) && (index == that.index);
  }
}
