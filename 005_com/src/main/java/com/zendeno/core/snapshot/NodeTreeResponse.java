/*
 * Holds a call tree read from the agent stream. A leading byte of 1 means a tree follows;
 * otherwise the root stays null. Cacheable subclasses then read descriptors into the client base
 * given at construction. The response reports that it is neither a request nor expecting a
 * response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.CallTreeNode2;

import java.io.IOException;

public class NodeTreeResponse extends ProfilingData {
  private final ClientBase readContext;
  private CallTreeNode2 rootNode;

  public NodeTreeResponse(ClientBase readContext) {
    this.readContext = readContext;
  }

  public NodeTreeResponse(ClientBase readContext, CallTreeNode2 rootNode) {
    this(readContext);
    this.rootNode = rootNode;
  }

  public CallTreeNode2 getRootNode() {
    return rootNode;
  }

  @Override
  public void read(AgentEvent in, int version) throws IOException {
    if (in.readByte() == 1) {
      if (isCacheable()) {
        // the payload-carrying node class (model.CallTreeNode) is not built
        rootNode = new CallTreeNode2(0L, (short) 0);
      } else {
        rootNode = new CallTreeNode2(0L, (short) 0);
      }
      // The root has id 0 and holds no payload; the tree data is read into its children.
      rootNode.readChildren(in, null);
    }
    // Runs whether or not a tree was present, so the descriptors follow the optional tree in the
    // stream.
    if (isCacheable()) {
      // reads all new descriptors from that point on
      ProbeHandler.readDescriptors(in, readContext);
    }
  }

  @Override
  public boolean isRequest() {
    return false;
  }

  @Override
  public boolean expectsResponse() {
    return false;
  }
}
