/*
 * Reads one execution site from agent input: a site name parsed into an ExecutionSiteDescriptor,
 * then a flag saying whether call tree children follow, which are read under the root node created
 * with the object.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import java.io.IOException;

public class ExecutionSite {

    private CallTreeNode2 callTree = new CallTreeNode2(0L, (short) 0);
    private ExecutionSiteDescriptor descriptor;

    public CallTreeNode2 getCallTree() {
        return callTree;
    }

    public ExecutionSiteDescriptor getDescriptor() {
        return descriptor;
    }

    public void readFrom(AgentEvent input) throws IOException {
        descriptor = ExecutionSiteDescriptor.parse(input.readUTF());
        boolean hasCallTree = input.readBoolean();
        if (hasCallTree) {
            callTree.readChildren(input, null);
        }
    }

    @Override
    public String toString() {
        return "ExecutionSite{" +
                "callTree=" + callTree +
                ", executionSiteDescriptor=" + descriptor +
                '}';
    }
}
