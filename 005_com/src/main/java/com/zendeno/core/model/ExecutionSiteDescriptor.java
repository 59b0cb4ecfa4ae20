/*
 * Holds the four numbers decoded from a colon-separated site name and compares instances by all
 * four. Instances come only from parse, directly or through fromMethodInfo, which returns null
 * unless the method info reports isJitCompiled.
 */
package com.zendeno.core.model;

import java.util.StringTokenizer;

public class ExecutionSiteDescriptor {

    public static ExecutionSiteDescriptor fromMethodInfo(MethodDescriptor2 info) {
        if (info.isJitCompiled()) {
            return parse(info.getMethodName());
        }
        return null;
    }

    /**
     * The first three characters are always dropped, and only an "R1:" prefix makes the second
     * token a remote instance id. Tokens are base 36 except the tracking type, which is decimal;
     * missing trailing tokens leave fields at zero. Example: "R1:z:1a:2:5" gives call site 35,
     * remote instance 46, method id 2 and tracking type 5, while "X0:z:2" gives call site 35 and
     * method id 2. A malformed token throws NumberFormatException.
     */
    public static ExecutionSiteDescriptor parse(String name) {
        boolean hasRemoteInstance = name.startsWith("R1:");
        StringTokenizer tokenizer = new StringTokenizer(name.substring(3), ":");
        ExecutionSiteDescriptor result = new ExecutionSiteDescriptor();
        if (tokenizer.hasMoreTokens()) {
            result.callSiteId = Integer.parseInt(tokenizer.nextToken(), 36);
        }
        if (hasRemoteInstance && tokenizer.hasMoreTokens()) {
            result.remoteInstanceId = Long.parseLong(tokenizer.nextToken(), 36);
        }
        if (tokenizer.hasMoreTokens()) {
            result.callSiteMethodId = Long.parseLong(tokenizer.nextToken(), 36);
        }
        if (tokenizer.hasMoreTokens()) {
            result.trackingType = Integer.parseInt(tokenizer.nextToken());
        }
        return result;
    }

    private int callSiteId = 0;
    private long callSiteMethodId = 0;
    private int trackingType = 0;
    private long remoteInstanceId = 0;

    private ExecutionSiteDescriptor() {
    }

    public int getCallSiteId() {
        return callSiteId;
    }

    public long getRemoteInstanceId() {
        return remoteInstanceId;
    }

    public long getCallSiteMethodId() {
        return callSiteMethodId;
    }

    public int getTrackingType() {
        return trackingType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExecutionSiteDescriptor that = (ExecutionSiteDescriptor) o;

        if (callSiteId != that.callSiteId) return false;
        if (callSiteMethodId != that.callSiteMethodId) return false;
        if (remoteInstanceId != that.remoteInstanceId) return false;
        if (trackingType != that.trackingType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each long field's high and low halves into the hash, over the same four fields
        // that equals compares.
        int result = callSiteId;
        result = 31 * result + (int) (callSiteMethodId ^ (callSiteMethodId >>> 32));
        result = 31 * result + trackingType;
        result = 31 * result + (int) (remoteInstanceId ^ (remoteInstanceId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ExecutionSiteDescriptor{" +
                "callSiteId=" + callSiteId +
                ", callSiteMethodId=" + callSiteMethodId +
                ", trackingType=" + trackingType +
                ", remoteInstanceId=" + remoteInstanceId +
                '}';
    }
}
