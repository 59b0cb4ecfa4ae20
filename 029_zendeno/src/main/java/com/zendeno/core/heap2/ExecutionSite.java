/*
 * Holds an execution site descriptor and its call tree, both filled by readFrom from a stream: a
 * UTF descriptor string, then a boolean flag, then the tree's children only when the flag is set.
 * Before readFrom runs, the descriptor is null and the tree is an empty root.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * An execution site with its call tree and descriptor.
 */
public class ExecutionSite {

  private CallTreeNode2 callTree = new CallTreeNode2(0, (short)0);
  private ExecutionSiteDescriptor descriptor;

  public ExecutionSite() {
  }

  public CallTreeNode2 getCallTree() {
    return callTree;
  }

  public ExecutionSiteDescriptor getDescriptor() {
    return descriptor;
  }

  public void readFrom(DataReader dataInput) throws IOException {
    String executionSiteDescrStr = dataInput.readUTF();
    this.descriptor = ExecutionSiteDescriptor.parse(executionSiteDescrStr);

    boolean containsMethodTree = dataInput.readBoolean();
    if(containsMethodTree) {
      // The null second argument is passed through to CallTreeNode2.readChildren.
      callTree.readChildren(dataInput, null);
    }
  }

  @Override
  public String toString() {
    return "ExecutionSite{"
      + "callTree=" + callTree
      + ", executionSiteDescriptor=" + descriptor
      + '}';
  }
}
