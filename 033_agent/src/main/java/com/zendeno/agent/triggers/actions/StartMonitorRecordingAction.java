/*
 * Starts monitor recording with blocking and waiting thresholds from the config; each threshold is
 * 0 when not configured.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.api.agent.Controller;

public class StartMonitorRecordingAction extends Action {
    private int blockingThreshold;
    private int waitingThreshold;

    public StartMonitorRecordingAction(ConfigElement configElement) {
        this.blockingThreshold = configElement.getInt("blockingThreshold", 0);
        this.waitingThreshold = configElement.getInt("waitingThreshold", 0);
    }

    public void execute() {
        Controller.startMonitorRecording(this.blockingThreshold, this.waitingThreshold);
    }
}
