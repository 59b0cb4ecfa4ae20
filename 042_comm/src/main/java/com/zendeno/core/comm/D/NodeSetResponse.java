/*
 * Reads a set of nodes, each preceded by a marker byte equal to 1, then reads tree data from the
 * same reader once the node list ends. Nodes go into a HashSet, so nodes equal under their equals
 * and hashCode are kept only once.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NodeSetResponse extends AgentCommand {
  private Set<com.zendeno.core.C.O> nodes;
  private com.zendeno.core.C.h[] trees;

  public NodeSetResponse() {
    nodes = new HashSet<com.zendeno.core.C.O>();
  }

  public Set<com.zendeno.core.C.O> getNodes() {
    return nodes;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);
    while (input.readByte() == 1) {
      com.zendeno.core.C.O node = new com.zendeno.core.C.O();
      node.¢(input);
      nodes.add(node);
    }
    trees = f.ϒ(input);
  }

  public com.zendeno.core.C.h[] getTrees() {
    return trees;
  }

  public boolean ˠ() {
    return true;
  }

  public boolean ˑ() {
    return true;
  }

  /**
   * Visits each node in set iteration order, passing the same offset to every one.
   */
  public void adjustOffsets(long offset) {
    for (com.zendeno.core.C.O node : nodes) {
      node.œ(offset);
    }
  }
}
