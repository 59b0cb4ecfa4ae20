/*
 * Reads whatever the call tree superclass reads, then one boolean flag as the final item. The
 * response reports itself as local.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.core.comm.connection.AgentConnection;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ExecutionSiteTree;

import java.io.IOException;

public class ProfileFlagData extends CallTreeData {

    private boolean flag;

    public ProfileFlagData(AgentConnection connection) {
        super(connection);
    }

    public ProfileFlagData(AgentConnection connection, CallTree tree) {
        super(connection, tree);
    }

    public ExecutionSiteTree getExecutionSiteTree() {
        // Throws ClassCastException if the tree held by the superclass is not an
        // ExecutionSiteTree.
        return (ExecutionSiteTree) getTree();
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        flag = in.readBoolean();
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public boolean isLocal() {
        return true;
    }
}
