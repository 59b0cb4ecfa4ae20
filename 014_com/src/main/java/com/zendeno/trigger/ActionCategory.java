/*
 * Groups trigger action types under a descriptive heading; getRow pairs that heading with an
 * action type's label, for example RECORDING with START_RECORDING gives {"Record profiling data",
 * "Start recording"}.
 */
package com.zendeno.trigger;

public enum ActionCategory {
    RECORDING("Record profiling data"),
    PROBES("Record probe data"),
    SAVING("Save snapshots to disk"),
    METHOD_RELATED("Method-related actions"),
    EXECUTION("Action execution"),
    GENERAL("General");

    private String description;

    private ActionCategory(String description) {
        this.description = description;
    }

    public String[] getRow(ActionType type) {
        return new String[] {description, type.toString()};
    }

    @Override
    public String toString() {
        return description;
    }
}
