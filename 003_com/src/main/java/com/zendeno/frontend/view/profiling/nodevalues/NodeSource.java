/*
 * Supplies the thread's root node and the node IDs whose values are sampled.
 */
package com.zendeno.frontend.view.profiling.nodevalues;

import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.NodeId;

import java.util.List;

public interface NodeSource {

    CallNode getThreadRef();

    List<NodeId> getNodeList();

}
