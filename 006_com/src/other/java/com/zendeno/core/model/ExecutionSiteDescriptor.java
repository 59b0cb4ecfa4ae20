/*
 * Parses execution site descriptors and compares them by value. The parseDescriptor method drops a
 * three-character prefix and splits the rest on colons. The first token is read as a base-36 call
 * site id. Under an "R1:" prefix, the next token is a base-36 remote VM id. Then come a base-36
 * method id and a decimal tracking type. Missing tokens leave their fields at 0, and a malformed
 * token throws NumberFormatException. The equals and hashCode methods both cover all four fields.
 */
package com.zendeno.core.model;

import java.util.StringTokenizer;

/**
 * Descriptor of an execution site, parsed from a method name that starts with "C1:" or "R1:".
 */
public class ExecutionSiteDescriptor {
    public static ExecutionSiteDescriptor parse(MethodInfo2 methodInfo) {
        String methodName = methodInfo.getMethodName();
        if (!methodName.startsWith("C1:") && !methodName.startsWith("R1:")) {
            return null;
        }

        return parseDescriptor(methodName);
    }

    /**
     * The prefix is not validated here: any string not starting with "R1:" is parsed as
     * non-remote. For example, "R1:a:z:10:2" gives call site 10, remote VM 35, method 36 and
     * tracking type 2.
     */
    public static ExecutionSiteDescriptor parseDescriptor(String descriptorString) {
        boolean isRemote = descriptorString.startsWith("R1:");

        StringTokenizer tokenizer = new StringTokenizer(descriptorString.substring(3), ":");
        ExecutionSiteDescriptor result = new ExecutionSiteDescriptor();

        if (tokenizer.hasMoreTokens()) {
            result.callSiteId = Integer.parseInt(tokenizer.nextToken(), 36);
        }
        if (isRemote && tokenizer.hasMoreTokens()) {
            result.remoteVmId = Long.parseLong(tokenizer.nextToken(), 36);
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
    private long remoteVmId = 0;

    private ExecutionSiteDescriptor() {
    }

    /**
     * Returns the call site id.
     */
    public int getCallSiteId() {
        return callSiteId;
    }

    /**
     * Returns the remote vm id or 0 if this is no remote call site.
     */
    public long getRemoteVmId() {
        return remoteVmId;
    }

    /**
     * Returns the method id of the call site.
     */
    public long getCallSiteMethodId() {
        return callSiteMethodId;
    }

    public int getTrackingType() {
        return trackingType;
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExecutionSiteDescriptor that = (ExecutionSiteDescriptor) o;

        if (callSiteId != that.callSiteId) return false;
        if (callSiteMethodId != that.callSiteMethodId) return false;
        if (remoteVmId != that.remoteVmId) return false;
        if (trackingType != that.trackingType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves before being mixed in
        // with the factor 31.
        int result = callSiteId;
        result = 31 * result + (int) (callSiteMethodId ^ (callSiteMethodId >>> 32));
        result = 31 * result + trackingType;
        result = 31 * result + (int) (remoteVmId ^ (remoteVmId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ExecutionSiteDescriptor{" + "callSiteId=" + callSiteId + ", callSiteMethodId=" + callSiteMethodId + ", trackingType=" + trackingType + ", remoteVmId=" + remoteVmId
                + "}";
    }
}
