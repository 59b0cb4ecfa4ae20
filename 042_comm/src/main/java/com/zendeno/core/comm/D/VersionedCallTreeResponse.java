/*
 * Reads a versioned tree through TreeResponse, then a counted item list and a stamp from the same
 * reader. substractVmStartTime walks the tree and passes the VM start time to every event attached
 * to each node.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.A.B_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VersionedCallTreeResponse extends TreeResponse {
  private long stamp;
  private List<com.zendeno.core.C.g> items;

  public VersionedCallTreeResponse(com.zendeno.core.comm.internal.B context) {
    super(context);
  }

  /**
   * The cast holds because useVersionedTree returns true, so read always builds a v; before read
   * this returns null.
   */
  public com.zendeno.core.C.v getVersionedTree() {
      return (com.zendeno.core.C.v) getTree();
  }

  protected boolean useVersionedTree() {
    return true;
  }

  public long getStamp() {
    return stamp;
  }

  public void read(com.zendeno.agent.util.CommandReader input) throws IOException {
    super.read(input);

    // Same layout as the item list in CallTreeItemsResponse: a count of zero or less leaves items
    // null, and the stamp is read after the list either way.
    int n = input.readInt();
    if (n > 0) {
      items = new ArrayList<com.zendeno.core.C.g>(n);
      for (int i = 0; i < n; i++) {
        com.zendeno.core.C.g item = new com.zendeno.core.C.g();
        item.¢(input);
        items.add(item);
      }
    }

    stamp = input.ҧ();
  }

  public List<com.zendeno.core.C.g> getItems() {
    return items;
  }

  public void substractVmStartTime(final long vmStartTime) {
    getVersionedTree().Ž(new B_2<com.zendeno.core.C.z._A>() {
      public boolean preVisit(com.zendeno.core.C.z._A treeNode) {
        com.zendeno.core.C.v._A versionedNode = (com.zendeno.core.C.v._A)treeNode;
        // Nodes without events are skipped, so a node whose B() is null is still visited without
        // error.
        if (versionedNode.B() != null) {
          for (com.zendeno.core.C.x event : versionedNode.B()) {
            event.substractVmStartTime(vmStartTime);
          }
        }
        return true;
      }
    });
  }
}
