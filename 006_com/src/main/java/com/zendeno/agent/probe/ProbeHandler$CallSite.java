package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

import java.io.Serializable;
import java.nio.ByteOrder;

/**
 * Represents a call site in a call stack.
 */
public class ProbeHandler$CallSite implements Serializable {
    private int id;
    private long methodId;

    private int executionCount;

    private int type;

    public ProbeHandler$CallSite() {
    }

    public ProbeHandler$CallSite(int id) {
        this.id = id;
        // A new site starts with one execution.
        executionCount = 1;
    }

    public ProbeHandler$CallSite(int id, long methodId) {
        this(id);
        // On little-endian platforms the method id is converted through ProbeHandler helpers, with
        // separate helpers for 32-bit and 64-bit. On big-endian platforms it is stored unchanged.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            if (ProbeHandler.IS_32_BIT) {
                this.methodId = ProbeHandler.access$200((int)methodId);
            } else {
                this.methodId = ProbeHandler.access$300(methodId);
            }
        } else {
            this.methodId = methodId;
        }
    }

    public ProbeHandler$CallSite(ProbeHandler$CallSite callSite) {
        this.id = callSite.id;
        methodId = callSite.methodId;
        executionCount = callSite.executionCount;
        type = callSite.type;
    }

    public long getMethodId() {
        return methodId;
    }

    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void incrementExecutionCount() {
        // A count of -1 means multiple execution and stays fixed, so the decrement then never
        // reports zero.
        if (executionCount != -1) {
            ++executionCount;
        }
    }

    public boolean decrementExecutionCount() {
        if (executionCount != -1) {
            --executionCount;
        }
        return executionCount == 0;
    }

    public void setMultipleExecution() {
        executionCount = -1;
    }

    public int getId() {
        return id;
    }

    /**
     * Sets a CallSite object and returns it.
     */
    public ProbeHandler$CallSite init(int id, long methodId) {
        this.id = id;
        this.methodId = methodId;
        return this;
    }

    public String toString() {
        // Ids are written in base 36, so an id of 35 appears as "z".
        return "C1:" + Integer.toString(id, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
    }

    public String toRemoteString() {
        return getRemoteString(id, Agent.getVmIdentifier(), methodId, type);
    }

    public static String getRemoteString(int callSiteId, long vmId, long methodId, int type) {
        // The remote form also carries the VM id, so sites can be told apart across JVMs.
        return "R1:" + Integer.toString(callSiteId, 36) + ":" + Long.toString(vmId, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeHandler$CallSite)) return false;

        final ProbeHandler$CallSite callSite = (ProbeHandler$CallSite)o;

        if (id != callSite.id) return false;

        return true;
    }

    public int hashCode() {
        return id;
    }
}
