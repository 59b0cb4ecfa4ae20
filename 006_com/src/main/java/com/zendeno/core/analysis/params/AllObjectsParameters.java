package com.zendeno.core.analysis.params;

import com.zendeno.agent.io.ObjectReadable;

/**
 * The request for the object counts of all classes (TOTAL_HEAP_USAGE); with retained, retained
 * sizes are wanted as well.
 */
public class AllObjectsParameters implements ObjectReadable {

    private final boolean retained;

    public AllObjectsParameters(boolean retained) {
        this.retained = retained;
    }

    public boolean isRetained() {
        return retained;
    }
}
