package com.zendeno.api.platform.parameters;

import com.zendeno.core.calltree.request.LivenessMode;

/**
 * Parameter to configure which objects to select when retrieving statistics from the heap.
 */
public enum Liveness {
    /**
     * Wraps the core liveness mode; getName gives the API name and toString the core mode's text.
     */
    LIVE(LivenessMode.LIVE),
    GCED(LivenessMode.GCED),
    ALL(LivenessMode.ALL);

    private final LivenessMode base;

    Liveness(LivenessMode base) {
        this.base = base;
    }

    public String getName() {
        return base.getApiName();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
