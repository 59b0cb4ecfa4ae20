/*
 * Starts the call tracer with settings read once from the config. Without config values, the cap
 * is 100000, filtered calls are not recorded, and earlier data is reset.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StartCallTracerAction extends Action {
    private int cap;
    private boolean recordFiltered;
    private boolean resetData;

    public StartCallTracerAction(ConfigElement configElement) {
        cap = configElement.getInt("cap", 100000);
        recordFiltered = configElement.getBoolean("recordFiltered", false);
        resetData = configElement.getBoolean("resetData", true);
    }

    public void execute() {
        Controller.startCallTracer(cap, recordFiltered, resetData);
    }
}
