package com.zendeno.api.platform.parameters;

import com.zendeno.core.recording.AggregationLevel;

/**
 * Public wrapper over AggregationLevel. getName and toString delegate to the wrapped level, so
 * their text follows it exactly.
 */
public enum Aggregation {
    /**
     * Aggregation level: method.
     */
    METHOD(AggregationLevel.METHOD),
    /**
     * Aggregation level: class.
     */
    CLASS(AggregationLevel.CLASS),
    /**
     * Aggregation level: package.
     */
    PACKAGE(AggregationLevel.PACKAGE),
    /**
     * Aggregation level: J2EE components.
     */
    J2EE_COMPONENTS(AggregationLevel.J2EE_COMPONENTS);

    private AggregationLevel base;

    Aggregation(AggregationLevel base) {
        this.base = base;
    }

    /**
     * Returns the aggregation level name.
     */
    public String getName() {
        return base.getName();
    }

    @Override
    public String toString() {
        return base.toString();
    }
}
