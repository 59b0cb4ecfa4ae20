/*
 * Base for responses whose call tree is created empty in the constructor, so getCallTree never
 * returns null; the tree is filled from the reader only when the presence byte equals 1.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public abstract class CallTreeResponse extends AgentCommand {
  private com.zendeno.core.C.z callTree;

  public CallTreeResponse() {
    callTree = new com.zendeno.core.C.z();
  }

  public com.zendeno.core.C.z getCallTree() {
    return callTree;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);

    int b = input.readByte();
    if (b == 1) {
      callTree.Ż(input, null);
    }
  }
}
