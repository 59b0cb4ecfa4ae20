package com.zendeno.agent.trigger.action;

import com.zendeno.agent.trigger.config.AgentConfig;
import com.zendeno.api.agent.Controller;

/**
 * Adds a bookmark labelled with the configured description each time it runs.
 */
public class BookmarkAction extends TriggerAction {
    private String description;
    
    public BookmarkAction(AgentConfig config) {
        description = config.getString("description");
    }

    public void execute() {
        Controller.addBookmark(description);
    }
}
