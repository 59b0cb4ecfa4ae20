/*
 * Monitor state choices with localized labels. ALL carries a null state and matches every state;
 * each other constant matches exactly one MonitorState. NOT_PARKED holds the choices offered for
 * non-live sessions.
 */
package com.zendeno.frontend.j.f.monitors;

import com.zendeno.core.events.MonitorState;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.FilterSettings;

import java.util.EnumSet;

/**
 * Filter options for waiting stacks.
 */
public enum MonitorStateFilter implements FilterSettings {

    ALL(FrontendMessages.getMessage("filter.state.all"), null),
    WAITING(FrontendMessages.getMessage("monitor.filter.state.waiting"), MonitorState.WAITING),
    BLOCKING(FrontendMessages.getMessage("monitor.filter.state.blocking"), MonitorState.BLOCKED),
    PARKED(FrontendMessages.getMessage("monitor.filter.state.parked"), MonitorState.PARKED);

    /**
     * The complement of PARKED holds ALL, WAITING and BLOCKING.
     */
    public static final EnumSet<MonitorStateFilter> NOT_PARKED =
        EnumSet.complementOf(EnumSet.of(PARKED));

    private String label;
    private MonitorState waitState;

    private MonitorStateFilter(String label, MonitorState state) {
        this.label = label;
        this.waitState = state;
    }

    public boolean matches(MonitorState status) {
        // A null state acts as a wildcard. For example, WAITING.matches(BLOCKED) is false, while
        // ALL.matches(BLOCKED) is true.
        return waitState == null || waitState == status;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return label;
    }
}
