package com.zendeno.agent.config;

import java.util.Set;

/**
 * Kinds of difference between two profiling configurations. Most kinds change what the agent
 * records; UI-only telemetry changes and differences in script compilation details alone do not.
 */
public enum ChangeKind {
    CORE(true),
    ALLOC_FREQUENCY(true),
    COMPLEXITY_METHODS(true),
    PROBE_EVENT_RECORDING(true),
    CUSTOM_TELEMETRIES(true),
    CUSTOM_TELEMETRIES_UI_ONLY(false),
    SCRIPT_COMPILATION_DETAILS(false);

    private final boolean change;

    ChangeKind(boolean change) {
        this.change = change;
    }

    /**
     * True if one of the kinds changes what the agent records.
     */
    public static boolean isChange(Set<ChangeKind> kinds) {
        for (ChangeKind kind : kinds) {
            if (kind.change) {
                return true;
            }
        }
        return false;
    }
}
