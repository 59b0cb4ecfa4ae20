package com.zendeno.core.calltree.request;

import com.zendeno.core.CoreMessages;

/**
 * Defines three scopes, each with a localized label returned by toString and the matching
 * AggregationLevel. There is no scope for JEE_SPRING.
 */
public enum ThreadRef {
    METHOD(CoreMessages.getString("removal.scope.method"), AggregationLevel.METHOD),
    CLASS(CoreMessages.getString("removal.scope.class"), AggregationLevel.CLASS),
    PACKAGE(CoreMessages.getString("removal.scope.package"), AggregationLevel.PACKAGE);

    private final String label;
    private final AggregationLevel level;

    private ThreadRef(String label, AggregationLevel level) {
        this.label = label;
        this.level = level;
    }

    public AggregationLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return label;
    }
}
