package com.zendeno.agent.trigger.action;

import com.zendeno.agent.trigger.Logger;
import com.zendeno.agent.trigger.config.AgentConfig;

/**
 * Prints the configured message to the trigger log; a missing message prints "null".
 */
public class MessageAction extends TriggerAction {
    private String message;
    
    public MessageAction(AgentConfig config) {
        message = config.getString("message");
    }

    public void execute() {
        Logger.out.println(message);
    }
}
