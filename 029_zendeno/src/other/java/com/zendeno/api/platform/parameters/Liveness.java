package com.zendeno.api.platform.parameters;

import com.zendeno.core.messages.LivenessMode;

/**
 * Settings for whether class data are based on live objects or garbage-collected objects.
 */
public enum Liveness {

    LIVE(LivenessMode.LIVE), GCED(LivenessMode.GCED), ALL(LivenessMode.ALL);

    private final LivenessMode base;

    /**
     * Each constant delegates its name and string form to the core liveness mode it wraps.
     */
    private Liveness(LivenessMode base) {
        this.base = base;
    }

    public String getName() {
        return base.getName();
    }

    @Override
    public String toString() {
        return base.toString();
    }

}
