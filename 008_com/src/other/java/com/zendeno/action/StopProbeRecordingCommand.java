/*
 * Probe-bound action with no settings beyond ActionBase. The one-argument constructor passes the
 * probe id to the base, and DESCRIPTOR maps the key "stopProbeRecording" to this class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

public class StopProbeRecordingCommand extends ActionBase {
    public StopProbeRecordingCommand() {
        super("stopProbeRecording");
    }

    public StopProbeRecordingCommand(String probeId) {
        super("stopProbeRecording", probeId);
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {
        @Override
        public String getKey() {
            return "stopProbeRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StopProbeRecordingCommand.class;
        }
    };
}
