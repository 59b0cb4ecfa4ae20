/*
 * Requests a thread dump through the controller on each firing.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.api.agent.Controller;

public class TriggerThreadDumpAction extends Action {

    public void execute() {
        Controller.triggerThreadDump();
    }
}
