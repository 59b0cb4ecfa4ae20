/*
 * A DelegatingStats tied to one side of a comparison. It also keeps the tree node that side was
 * selected at and the session settings, and it resolves call data to method entries by looking up
 * the node id in the object table's primary map.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.core.comm.response.CallTreeReader;
import com.zendeno.core.comm.response.ObjectTable;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.session.Session;

public class DiffContext extends DelegatingStats {
  private CallNode2 treeNode;
  private Session settings;

  public DiffContext(CallNode2 treeNode, CallTreeReader primary, ObjectTable secondary, Session settings) {
    super(primary, secondary);

    this.treeNode = treeNode;
    this.settings = settings;
  }

  public CallNode2 getTreeNode() {
    return treeNode;
  }

  public MethodInfo2 findEntry(CallNodeData2 cn2) {
    // Returns null when the id has no entry, and DiffTreeNode and DiffBuilder treat that as an
    // unresolvable node.
    return (MethodInfo2) getSecondary().getPrimaryMap().get(cn2.getNodeId());
  }

  public Session getSettings() {
    return settings;
  }
}
