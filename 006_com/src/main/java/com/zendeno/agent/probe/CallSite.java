package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

import java.io.Serializable;
import java.nio.ByteOrder;

/**
 * Represents a call site in a call stack.
 */
public class CallSite implements Serializable {
    /**
     * True only when the JVM reports a 32-bit data model; decides how native method ids are
     * byte-swapped.
     */
    private static final boolean IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));

    private int id;
    private long methodId;

    private int executionCount;

    private int type;

    public CallSite() {
    }

    public CallSite(int id) {
        this.id = id;
        // A new site starts with one execution.
        executionCount = 1;
    }

    public CallSite(int id, long methodId) {
        this(id);
        // On little-endian platforms the method id is byte-swapped, with
        // separate helpers for 32-bit and 64-bit. On big-endian platforms it is stored unchanged.
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            if (IS_32_BIT) {
                this.methodId = swap((int)methodId);
            } else {
                this.methodId = swap(methodId);
            }
        } else {
            this.methodId = methodId;
        }
    }

    public CallSite(CallSite callSite) {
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
    public CallSite init(int id, long methodId) {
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

    /**
     * The remote form with this agent's VM id, as sent to other JVMs.
     */
    public String getRemoteStringInAgent() {
        return toRemoteString();
    }

    /**
     * The form toString gives, for a call site that is not held as an object.
     */
    public static String getLocalString(int callSiteId, long methodId, int type) {
        return "C1:" + Integer.toString(callSiteId, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
    }

    public static String getRemoteString(int callSiteId, long vmId, long methodId, int type) {
        // The remote form also carries the VM id, so sites can be told apart across JVMs.
        return "R1:" + Integer.toString(callSiteId, 36) + ":" + Long.toString(vmId, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallSite)) return false;

        final CallSite callSite = (CallSite)o;

        if (id != callSite.id) return false;

        return true;
    }

    public int hashCode() {
        return id;
    }

    private static short swap(short s) {
        // Swaps the two bytes of a short: 0x1234 becomes 0x3412; the mask stops sign extension of
        // the high byte.
        return (short)((s << 8) | ((s >> 8) & 0xFF));
    }

    private static int swap(int i) {
        return (swap((short)i) << 16) | (swap((short)(i >> 16)) & 0xffff);
    }

    private static long swap(long l) {
        // Swaps each 32-bit half and exchanges them, reversing all eight bytes.
        return ((long)swap((int)l) << 32) | (swap((int)(l >> 32)) & 0xffffffffL);
    }
}
