/*
 * Wraps GroupingMode so API callers can pick an aggregation level. getName and toString delegate
 * to the wrapped mode, and J2EE_COMPONENTS is backed by GroupingMode.JEE_SPRING.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.messages.GroupingMode;

/**
 * Aggregation levels.
 */
public enum Aggregation {

    METHOD(GroupingMode.METHOD),
    CLASS(GroupingMode.CLASS),
    PACKAGE(GroupingMode.PACKAGE),
    J2EE_COMPONENTS(GroupingMode.JEE_SPRING);

    private final GroupingMode base;

    private Aggregation(GroupingMode base) {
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
