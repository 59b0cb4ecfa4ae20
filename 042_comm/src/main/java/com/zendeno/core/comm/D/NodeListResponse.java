/*
 * Wraps a list supplied at construction without reading anything; getFirst returns element 0, so
 * it needs a non-null, non-empty list or the call throws.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.util.List;

public class NodeListResponse extends AgentCommand {
  private List<com.zendeno.core.C.n> nodes;

  public NodeListResponse(List<com.zendeno.core.C.n> nodes) {
    this.nodes = nodes;
  }

  public boolean ˠ() {
    return false;
  }

  public boolean ˑ() {
    return false;
  }

  public com.zendeno.core.C.n getFirst() {
    return nodes.get(0);
  }

  public List<com.zendeno.core.C.n> getAll() {
    return nodes;
  }
}
