/*
 * Trigger action that adds a bookmark carrying the configured description through the Controller
 * each time it runs.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class BookmarkAction extends TriggerAction {
    private String description;
    
    public BookmarkAction(ConfigElement config) {
        description = config.getString("description");
    }

    public void execute() {
        Controller.addBookmark(description);
    }
}
