package com.zendeno.core.query.grouping;

import com.zendeno.core.CoreMessages;

/**
 * The type of grouping for aggregating classes under their class loaders.
 */
public enum GroupClassesType {

    /**
     * The labels come from the message bundle and are read once when the enum is first loaded.
     */
    CONTAINED(CoreMessages.getString("group.classes.type.contained")),

    WITH_INSTANCES(CoreMessages.getString("group.classes.type.with.instances"));

    private final String label;

    GroupClassesType(String label) {
        this.label = label;
    }

    /**
     * Returns the translated label, so toString output can change with the locale.
     */
    @Override
    public String toString() {
        return label;
    }
}
