package com.zendeno.core.comm;

/**
 * State of the agent's session as the agent reports it in the handshake (an int id on the wire),
 * and as the connection keeps it before the first report.
 */
public enum ConnectionState {
    /**
     * Nothing received from the agent yet.
     */
    UNINITIALIZED(0),

    /**
     * The agent is set up and waits for the frontend.
     */
    INITIALIZED(1),

    /**
     * The agent was started without waiting for a frontend and records on its own.
     */
    NOWAIT(2),

    CONNECTED(3),

    DISCONNECTED(4);

    private final int id;

    private ConnectionState(int id) {
        this.id = id;
    }

    /**
     * Throws an AssertionError for an id the agent should never send, like the other wire lookups.
     */
    public static ConnectionState fromId(int id) {
        for (ConnectionState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new AssertionError("no connection state with id " + id + " found");
    }

    public static ConnectionState fromCode(int code) {
        return fromId(code);
    }

    public static ConnectionState fromValue(int value) {
        return fromId(value);
    }
}
