/*
 * Three agent-status choices for filtering the JVM list. Each one holds a localized label that is
 * looked up once, when the enum is first loaded, and toString returns that label so selectors can
 * show it directly.
 */
package com.zendeno.frontend.attach;

import com.zendeno.frontend.FrontendMessages;

public enum AgentStatusFilter {

    FILTER_NOT_PROFILED(FrontendMessages.getMessage("agent.status.not.profiled")),
    FILTER_PROFILED(FrontendMessages.getMessage("agent.status.profiled")),
    FILTER_BUSY(FrontendMessages.getMessage("agent.status.busy"))
    ;
    
    private String label;

    private AgentStatusFilter(String label) {
        this.label = label;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
}
