package com.zendeno.core.comm.D;

import java.io.IOException;

public abstract class CallTreeResponse extends NA {
  private com.zendeno.core.C.z callTree;

  public CallTreeResponse() {
    callTree = new com.zendeno.core.C.z();
  }

  public com.zendeno.core.C.z getCallTree() {
    return callTree;
  }

  public void ¢(com.zendeno.agent.util.G input) throws IOException {
    super.¢(input);

    int b = input.readByte();
    if (b == 1) {
      callTree.Ż(input, null);
    }
  }
}
