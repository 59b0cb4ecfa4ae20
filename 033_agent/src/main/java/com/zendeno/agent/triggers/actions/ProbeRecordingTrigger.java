/*
 * When fired, starts probe recording for the inherited probe name. Event recording comes from the
 * events attribute and is on unless that attribute is false.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.api.agent.Controller;

public class ProbeRecordingTrigger extends NamedProbeAction {
    private boolean recordEvents;

    public ProbeRecordingTrigger(ConfigElement config) {
        super(config);
        recordEvents = config.getBoolean(ConfigUtil.EVENTS, true);
    }

    public void fire() {
        Controller.startProbeRecording(name, recordEvents);
    }
}
