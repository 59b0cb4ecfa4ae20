package com.zendeno.core.model.messages;

import com.zendeno.core.comm.message.ThreadState;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The thread states a payload call tree shows; no states (or ALL) means all states.
 */
public class StateFilter {

    private final Set<ThreadState> states;

    public StateFilter(Set<ThreadState> states) {
        this.states = states == null || states.isEmpty() ? Collections.<ThreadState>emptySet() : EnumSet.copyOf(states);
    }

    public Set<ThreadState> getStates() {
        return states;
    }

    public boolean isAll() {
        return states.isEmpty() || states.contains(ThreadState.ALL);
    }

    public boolean contains(ThreadState state) {
        return isAll() || states.contains(state);
    }
}
