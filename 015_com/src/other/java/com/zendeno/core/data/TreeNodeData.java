/*
 * Expandable tree response whose tree getTreeNode returns as an ExecutionSiteTree. The stored tree
 * must therefore be of that type or null, or the cast throws.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ExecutionSiteTree;

public class TreeNodeData extends TreeResponse {
    public TreeNodeData(AgentConnection agentConnection, CallTree rootNode) {
        super(agentConnection, rootNode);
    }

    public TreeNodeData(AgentConnection agentConnection) {
        super(agentConnection);
    }

    public ExecutionSiteTree getTreeNode() {
        return (ExecutionSiteTree) getTree();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

}
