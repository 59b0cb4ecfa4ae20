package com.zendeno.core.comm;

/**
 * Whether the agent's session has its recorded data loaded, as the session status reply reports
 * it (an int id on the wire).
 */
public enum LoadState {
    NOT_LOADED(0),

    LOADED(1);

    private final int id;

    private LoadState(int id) {
        this.id = id;
    }

    public static LoadState fromId(int id) {
        for (LoadState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new AssertionError("no load state with id " + id + " found");
    }
}
