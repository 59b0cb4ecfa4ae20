/*
 * Enum-like set of agent states, each with a name, an ordinal and a separate numeric id; fromId
 * maps an id back to its state.
 */
package com.zendeno.core.comm;

/**
 * possible states that the agent can be in
 */
public final class AgentState extends net.sf.retrotranslator.runtime.java.lang.Enum_<AgentState> {

    private int id;

    private AgentState(String s, int i, int id) {
        super(s, i);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static final AgentState[] values() {
        return (AgentState[]) STATES.clone();
    }

    public static AgentState valueOf(String name) {
        return (AgentState) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(AgentState.class, name);
    }

    /**
     * Returns the agent state with the given id.
     */
    public static AgentState fromId(int id) {
        for (int i=0;i<STATES.length;i++) {
            AgentState e = STATES[i];
            if (e.getId() == id) return e;
        }
        // Only ids 1 and 2 exist, so e.g. fromId(3) ends here with an error rather than returning
        // null.
        throw new AssertionError("no agent state with id " + id + " found");
    }

    public static final AgentState UNINITIALIZED = new AgentState("UNINITIALIZED", 0, 1);

    /**
     * the agent has been initialized with connection parameters
     */
    public static final AgentState INITIALIZED = new AgentState("INITIALIZED", 1, 2);

    /**
     * Declared after the constants so it holds them, not nulls; the static block below needs it
     * filled, since it registers values().
     */
    private static final AgentState[] STATES = {
        UNINITIALIZED,
        INITIALIZED
    };

    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(AgentState.class, values());
    }
}
