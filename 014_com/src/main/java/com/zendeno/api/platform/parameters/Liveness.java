package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.ObjectScope;

/**
 * Public wrapper over ObjectScope, used as objectScope in the allocation queries. Name and text
 * delegate to the wrapped scope.
 */
public enum Liveness {
    /**
     * Only include live objects.
     */
    LIVE(ObjectScope.LIVE),
    /**
     * Only include garbage-collected objects.
     */
    GCED(ObjectScope.GCED),
    /**
     * Include both live and garbage-collected objects.
     */
    ALL(ObjectScope.ALL);

    private ObjectScope base;

    Liveness(ObjectScope base) {
        this.base = base;
    }

    /**
     * Returns the object scope name.
     */
    public String getName() {
        return base.getKey();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
