/*
 * Two aggregation choices, each pairing a localized label, which toString returns, with a fixed
 * internal name returned by getLevelName.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.frontend.FrontendMessages;

/**
 * Level at which references are aggregated.
 */
public enum AggregationLevel {
    
    CLASSES(FrontendMessages.getMessage("references.aggregation.level.classes"), "class"),
    FIELD(FrontendMessages.getMessage("references.aggregation.level.field"), "field");

    /**
     * Looked up once, when the enum constants are created.
     */
    private String label;

    private final String levelName;

    private AggregationLevel(String label, String levelName) {
        this.label = label;
        this.levelName = levelName;
    }

    public String getLevelName() {
        return levelName;
    }

    @Override
    public String toString() {
        return label;
    }
}
