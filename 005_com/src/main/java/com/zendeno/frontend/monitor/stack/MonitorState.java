package com.zendeno.frontend.monitor.stack;

import com.zendeno.core.model.EventKind;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.d.display.RowType;

import java.util.EnumSet;

/**
 * The state of one monitor
 */
public enum MonitorState implements RowType {

    /** Monitor is waiting */
    WAITING(MonitorMessages.getMessage("monitor.filter.state.waiting"), EventKind.WAITING),

    /** Monitor blocks a thread */
    BLOCKING(MonitorMessages.getMessage("monitor.filter.state.blocking"), EventKind.BLOCKED),

    /** Thread is parked */
    PARKED(MonitorMessages.getMessage("monitor.filter.state.parked"), EventKind.PARKED),
    
    /**
     * Every constant passes a non-null event kind, so matches() in practice compares kinds
     * exactly; a null kind would match every event.
     */
    ;
    
    /**
     * Non parked states
     */
    public static final EnumSet<MonitorState> NON_PARKED_STATES = EnumSet.complementOf(EnumSet.of(PARKED));
    
    private final String label;
    private final EventKind monitorState;

    MonitorState(String labelString, EventKind state) {
        label = labelString;
        monitorState = state;
    }

    /**
     * @param state state to match
     * @return true, if the state of the event matches the monitor state
     */
    public boolean matches(EventKind state) {
        // A null kind acts as a wildcard that accepts every event kind.
        return monitorState == null || monitorState == state;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return label;
    }
}
