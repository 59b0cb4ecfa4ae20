package com.zendeno.frontend.attach.containers;

import com.zendeno.frontend.Messages2;

/**
 * Agent states a user can filter by. toString gives the localized label shown in the selector.
 */
public enum AgentFilter {
    FILTER_NOT_PROFILED(Messages2.getString("agent.status.not.profiled")),
    FILTER_PROFILED(Messages2.getString("agent.status.profiled")),
    FILTER_JFR_RUNNING(Messages2.getString("agent.status.jfr")),
    FILTER_BUSY(Messages2.getString("agent.status.busy"));

    private final String text;

    AgentFilter(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

}
