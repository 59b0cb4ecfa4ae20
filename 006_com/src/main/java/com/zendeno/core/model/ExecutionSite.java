/*
 * Holds one execution site read from a stream: a thread id, a descriptor and a call tree. The read
 * method must consume the packed thread id, then a UTF descriptor string, then a presence flag, in
 * that order. The call tree is filled only when the flag is true. Otherwise the empty tree created
 * by the constructor is kept.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

/**
 * Execution site with its thread id, descriptor and call tree.
 */
public class ExecutionSite {
    private CallNode2 callTree;
    private long threadId;
    private ExecutionSiteDescriptor descriptor;

    public ExecutionSite() {
        callTree = new CallNode2();
    }

    public CallNode2 getCallTree() {
        return callTree;
    }

    public long getThreadId() {
        return threadId;
    }

    public ExecutionSiteDescriptor getDescriptor() {
        return descriptor;
    }

    public void read(DataReader reader) throws IOException {
        threadId = reader.readPackedLong();
        descriptor = ExecutionSiteDescriptor.parse(reader.readUTF());
        boolean hasThreadInfo = reader.readBoolean();
        if (hasThreadInfo) {
            callTree.readFrom(reader, null);
        }
    }

    @Override
    public String toString() {
        return "ExecutionSite{" + "callTree=" + callTree + ", threadId=" + threadId + ", executionSiteDescriptor=" + descriptor + '}';
    }
}
