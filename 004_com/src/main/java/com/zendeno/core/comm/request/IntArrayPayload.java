/*
 * Sends an IntList to the agent as an int count followed by each element as an int, in list order;
 * it only writes and cannot be read.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;
import com.zendeno.core.util.collection.list.IntList;

import java.io.IOException;

public class IntArrayPayload
  implements AgentChannel
{
  private final IntList values;

  public IntArrayPayload(IntList values)
  {
    this.values = values;
  }

  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion)
    throws IOException
  {
    // The list must not be null, and an empty list writes only the count 0.
    heapVisitor.writeInt(values.size());
    for (int i = 0; i < values.size(); i++)
      heapVisitor.writeInt(values.get(i));
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
