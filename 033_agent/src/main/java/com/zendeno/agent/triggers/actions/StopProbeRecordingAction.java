/*
 * Stops recording for the probe whose name NamedProbeAction read from the config.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

public class StopProbeRecordingAction extends NamedProbeAction {

    public StopProbeRecordingAction(ConfigElement configElement) {
        super(configElement);
    }

    public void execute() {
        com.zendeno.api.agent.Controller.stopProbeRecording(name);
    }

}
