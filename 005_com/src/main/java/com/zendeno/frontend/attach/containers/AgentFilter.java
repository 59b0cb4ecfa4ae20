/*
 * Four agent-status filters, each holding a localized label fetched once when the enum loads;
 * toString returns that label, so list widgets such as FilterSelector show it directly.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.frontend.FrontendMessages;

public enum AgentFilter {
    FILTER_NOT_PROFILED(FrontendMessages.getMessage("agent.status.not.profiled")),
    FILTER_PROFILED(FrontendMessages.getMessage("agent.status.profiled")),
    FILTER_JFR_RUNNING(FrontendMessages.getMessage("agent.status.jfr")),
    FILTER_BUSY(FrontendMessages.getMessage("agent.status.busy"));

    private final String text;

    AgentFilter(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

}
