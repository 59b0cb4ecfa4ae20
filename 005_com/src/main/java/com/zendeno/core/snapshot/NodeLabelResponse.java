/*
 * Reads a node tree as the parent class does, then reads an int factor. Unless normalization is
 * disabled globally or no tree was read, it walks the tree with a visitor that normalizes the
 * times of every CallTreeNode it meets by that factor.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

/**
 * Call tree reponse with fixed normalization factor.
 */
public class NodeLabelResponse extends DescriptorNodeTreeResponse {
  public NodeLabelResponse(ClientBase readContext) {
    super(readContext);
  }

  @Override
  public void read(AgentEvent in, int version) throws IOException {
    super.read(in, version);
    // The factor is read before the check, so the stream stays aligned even when the factor goes
    // unused.
    final int factor = in.readInt();
    if (!ClientBase.normalizationDisabled && getRootNode() != null) {
      getRootNode().accept(new TreeVisitor() {
        public boolean visit(CallTreeNode2 node) {
          if (node instanceof CallTreeNode) {
            ((CallTreeNode)node).normalizeTimes(factor);
          }
          // Returning true lets the walk go on below this node.
          return true;
        }

        @Override
        public boolean preVisit(Object o) {
          return visit((CallTreeNode2) o);
        }
      });
    }
  }
}
