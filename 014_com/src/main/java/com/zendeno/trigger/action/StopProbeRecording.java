/*
 * Trigger action stored as "stopProbeRecording". It optionally takes a target name in its
 * constructor, and the target handling is left to ProbeTargetAction.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class StopProbeRecording extends ProbeTargetAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopProbeRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StopProbeRecording.class;
        }
    };

    public StopProbeRecording() {
        super("stopProbeRecording");
    }

    public StopProbeRecording(String targetName) {
        super("stopProbeRecording", targetName);
    }
}
