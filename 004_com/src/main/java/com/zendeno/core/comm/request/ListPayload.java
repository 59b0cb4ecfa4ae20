/*
 * Wraps a list of FrameLocation entries, normalized once by LineQuery.normalize in the
 * constructor, and serializes it through LineQuery.write; it cannot be read.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ListPayload implements AgentChannel
{
  private final List<FrameLocation> items;

  public ListPayload(List<FrameLocation> items) {
    this.items = LineQuery.normalize(items);
  }

  public List<FrameLocation> getItems() {
    // A stored null is shown to callers as an empty list, while write still hands the stored
    // value, null or not, to LineQuery.write.
    return items == null ? Collections.emptyList() : items;
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    LineQuery.write(items, heapVisitor, protocolVersion);
  }
}
