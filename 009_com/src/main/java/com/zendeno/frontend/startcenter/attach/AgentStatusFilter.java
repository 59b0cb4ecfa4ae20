/*
 * Lists the agent states that attachable JVMs can be filtered by. Each constant looks up its
 * localized label once, at class initialization, and toString returns that label for display.
 */
package com.zendeno.frontend.startcenter.attach;

import com.zendeno.frontend.FrontendMessages;

public enum AgentStatusFilter {

    FILTER_NOT_PROFILED("agent.status.not.profiled"),

    FILTER_PROFILED("agent.status.profiled"),

    FILTER_JFR_RUNNING("agent.status.jfr"),

    FILTER_BUSY("agent.status.busy");

    private final String label;

    private AgentStatusFilter(String labelKey) {
        this.label = FrontendMessages.getMessage(labelKey);
    }

    @Override
    public String toString() {
        return label;
    }

}
