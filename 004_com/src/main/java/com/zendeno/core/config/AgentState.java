/*
 * Maps the agent's two lifecycle states to integer ids and back; fromId scans every constant and
 * throws AssertionError for any id other than 1 or 2.
 */
package com.zendeno.core.config;

public enum AgentState {
    UNINITIALIZED(1),
    INITIALIZED(2);

    public static AgentState fromId(int id) {
        for(AgentState state : values()) {
            if (state.getStateId() == id) {
                return state;
            }
        }
        throw new AssertionError("no agent state with id " + id + " found");
    }

    private int stateId;

    private AgentState(int stateId) {
        this.stateId = stateId;
    }

    public int getStateId() {
        return this.stateId;
    }
}
