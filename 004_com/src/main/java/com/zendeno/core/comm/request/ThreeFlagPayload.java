/*
 * Immutable carrier of three booleans, written to the agent in constructor order as three boolean
 * values; it has no read side and throws if asked to read.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.AgentChannel;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.HeapVisitor;

import java.io.IOException;

public class ThreeFlagPayload implements AgentChannel
{
  private final boolean flagA;
  private final boolean flagB;
  private final boolean flagC;

  public ThreeFlagPayload(boolean flagA, boolean flagB, boolean flagC)
  {
    this.flagA = flagA;
    this.flagB = flagB;
    this.flagC = flagC;
  }
  
  @Override
  public void write(HeapVisitor heapVisitor, int protocolVersion) throws IOException
  {
    heapVisitor.writeBoolean(this.flagA);
    heapVisitor.writeBoolean(this.flagB);
    heapVisitor.writeBoolean(this.flagC);
  }

  @Override
  public void read(DataReader dataReader, int version) throws IOException
  {
    throw new UnsupportedOperationException();
  }
}
