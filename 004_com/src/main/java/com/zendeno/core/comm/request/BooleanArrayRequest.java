/*
 * Request that writes a name, two flags and a flag array to the agent stream, in that fixed order.
 */
package com.zendeno.core.comm.request;

import com.zendeno.agent.io.HeapVisitor;

import java.io.IOException;

public class BooleanArrayRequest extends SimpleRequest
{
  private String name;
  private boolean flagOne;
  private boolean flagTwo;
  private final boolean[] flags;

  public BooleanArrayRequest(String name, boolean flagOne, boolean flagTwo, boolean[] flags)
  {
    this.name = name;
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
    this.flags = flags;
  }

  @Override
  protected void write(HeapVisitor heapVisitor)
    throws IOException
  {
    heapVisitor.writeUTF(this.name);
    heapVisitor.writeBoolean(this.flagOne);
    heapVisitor.writeBoolean(this.flagTwo);
    // A null array is written as count 0, so the receiver sees the same bytes as for an empty one;
    // the count goes through writeShort, not writeInt as in the other payloads.
    if (this.flags == null) {
      heapVisitor.writeShort(0);
    } else {
      heapVisitor.writeShort(this.flags.length);
      for (boolean flag : this.flags)
        heapVisitor.writeBoolean(flag);
    }
  }
}
