/*
 * Base for responses that read one tree, letting the subclass choose the tree class through
 * useVersionedTree. read builds a new tree on every call, so getTree returns null before the first
 * read. The tree is filled only when the presence byte is 1, passing the context given at
 * construction.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;

public abstract class TreeResponse extends AgentCommand {
  private com.zendeno.core.C.z tree;
  private com.zendeno.core.comm.internal.B context;

  protected abstract boolean useVersionedTree();

  protected TreeResponse(com.zendeno.core.comm.internal.B context) {
    this.context = context;
  }

  public com.zendeno.core.C.z getTree() {
    return tree;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    if (useVersionedTree()) {
      tree = new com.zendeno.core.C.v();
    }
    else {
      tree = new com.zendeno.core.C.z();
    }
    int b = input.readByte();
    if (b == 1) {
      tree.Ż(input, context);
    }
  }

  public boolean ˠ() {
    return true;
  }

  public boolean ˑ() {
    return true;
  }
}
