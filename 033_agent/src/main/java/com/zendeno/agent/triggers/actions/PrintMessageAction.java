/*
 * Writes the configured message to the trigger log each time the action fires; the message is read
 * once, in the constructor.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.triggers.TriggerLog;

public class PrintMessageAction extends Action {

    private String message;

    public PrintMessageAction(ConfigElement configElement) {
        message = configElement.getString("message");
    }

    public void execute() {
        TriggerLog.writer.println(message);
    }
}
