package com.zendeno.core.comm;

/**
 * Enumeration of agent interfaces. Interface levels are increasing, from older levels to newer levels.
 */
public enum AgentInterface {
    /**
     * JVMPI, available up to Java 1.4
     */
    JVMPI("JVMPI (up to Java 1.4)"),
    /**
     * JVMTI 1.0, available on Java 1.5
     */
    JVMTI10("JVMTI 1.0 (Java 1.5)"),
    /**
     * A restricted version of JVMTI 1.1 that is available on IBM Java 1.6 and higher.
     */
    JVMTI11_RESTRICTED("Restricted JVMTI 1.1 (IBM Java 1.6 and higher)"),
    /**
     * JVMTI 1.1, available on Java 1.6 or higher
     */
    JVMTI11("JVMTI 1.1 (Java 1.6 and higher)");

    /**
     * Shown as the display text by toString, so it is fixed per constant and never changes after
     * construction.
     */
    private String description;

    /**
     * Must be updated by hand when a newer constant is appended.
     */
    public static AgentInterface latest() {
        return JVMTI11;
    }

    /**
     * Comparison relies on declaration order: inserting a constant out of order changes every
     * level check.
     */
    public boolean isAtMost(AgentInterface agentInterface) {
        return ordinal() <= agentInterface.ordinal();
    }

    /**
     * Inclusive, so a level is always at least itself.
     */
    public boolean isAtLeast(AgentInterface agentInterface) {
        return ordinal() >= agentInterface.ordinal();
    }

    private AgentInterface(String description) {
        this.description = description;
    }

    public String toString() {
        return description;
    }
}
