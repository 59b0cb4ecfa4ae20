package com.zendeno.core.comm;

/**
 * Enumeration of agent states.
 */
public enum AgentState {

    /**
     * The agent has not been initialized yet.
     */
    UNINITIALIZED(1),

    /**
     * The agent has been initialized.
     */
    INITIALIZED(2);

    private int stateId;

    /**
     * Linear search over the constants; ids need not match ordinals, here they are one-based.
     */
    public static AgentState fromId(int id) {
        for (AgentState state : values()) {
            if (state.getId() == id) return state;
        }
        // An unknown id is treated as a programming error rather than a recoverable input.
        throw new java.lang.AssertionError("no agent state with id " + id + " found");
    }

    private AgentState(int stateId) {
        this.stateId = stateId;
    }

    public int getId() {
        return stateId;
    }
}
