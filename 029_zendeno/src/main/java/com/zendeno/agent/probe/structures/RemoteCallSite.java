/*
 * Call site tagged with a remote id, which takes part in equality, hashing and the string forms;
 * parse rebuilds one from its prefixed text.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.CallSite;

public class RemoteCallSite extends CallSite {
    private final long remoteId;

    public RemoteCallSite(CallSite site, long remoteId) {
        super(site);
        this.remoteId = remoteId;
    }

    public RemoteCallSite(int id, long remoteId) {
        super(id);
        this.remoteId = remoteId;
    }

    public long getRemoteId() {
        return remoteId;
    }

    @Override
    public String toString() {
        return CallSite.getRemoteString(getId(), remoteId, getMethodId(), getType());
    }

    /**
     * Same format as toString but with method id and type forced to 0, so only the call-site and
     * remote ids vary.
     */
    public String toRemoteString() {
        return CallSite.getRemoteString(getId(), remoteId, 0L, 0);
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RemoteCallSite that = (RemoteCallSite) o;

        if (remoteId != that.remoteId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit remote id into 32 bits by XOR of its two halves.
        result = 31 * result + (int) (remoteId ^ (remoteId >>> 32));
        return result;
    }

    /**
     * Expects "R1:" then the call-site id, remote id and method id in base 36, each ended by a
     * colon, e.g. "R1:a:z:1:" gives ids 10, 35 and 1. A missing colon, a bad number or any other
     * throwable yields null instead of an exception.
     */
    public static RemoteCallSite parse(String prefixedLocator) {
        try {
            if (prefixedLocator == null || !prefixedLocator.startsWith("R1:")) {
                return null;
            }

            // Starts at the prefix's own colon so that each field is read from just after the
            // previous colon.
            int pos = "R1:".length() - 1;

            int nextColon = prefixedLocator.indexOf(':', pos + 1);
            if (nextColon <= -1) {
                return null;
            }

            int callSiteId = Integer.parseInt(prefixedLocator.substring(pos + 1, nextColon), 36);

            pos = nextColon;
            nextColon = prefixedLocator.indexOf(':', pos + 1);
            if (nextColon <= -1) {
                return null;
            }

            long remoteId = Long.parseLong(prefixedLocator.substring(pos + 1, nextColon), 36);

            pos = nextColon;
            nextColon = prefixedLocator.indexOf(':', pos + 1);
            if (nextColon <= -1) {
                return null;
            }

            long methodId = Long.parseLong(prefixedLocator.substring(pos + 1, nextColon), 36);

            RemoteCallSite result = new RemoteCallSite(callSiteId, remoteId);
            result.setMethodId(methodId);
            return result;

        } catch (Throwable ignore) {
            return null;
        }
    }
}
