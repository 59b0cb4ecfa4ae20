/*
 * Trigger action that prints the configured "message" value as one line to Logger.writer each time
 * it runs.
 */
package com.zendeno.agent.trigger.action;

import com.zendeno.agent.trigger.Logger;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class MessageAction extends TriggerAction {
    private String message;
    
    public MessageAction(ConfigElement config) {
        message = config.getString("message");
    }

    public void execute() {
        Logger.writer.println(message);
    }
}
