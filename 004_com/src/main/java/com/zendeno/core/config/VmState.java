/*
 * Maps VM liveness states to integer ids 1 to 3; fromId scans every constant and throws
 * AssertionError for any other id, such as 0 or 4.
 */
package com.zendeno.core.config;

public enum VmState {
    LIVE(1),
    DEAD(2),
    UNKNOWN(3);

    public static VmState fromId(int id) {
        for(VmState state : values()) {
            if (state.getStateId() == id) {
                return state;
            }
        }
        throw new AssertionError("no VM state with id " + id + " found");
    }

    private int stateId;

    private VmState(int stateId) {
        this.stateId = stateId;
    }

    public int getStateId() {
        return this.stateId;
    }
}
