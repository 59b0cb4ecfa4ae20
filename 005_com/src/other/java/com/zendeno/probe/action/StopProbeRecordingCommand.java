/*
 * Named action that stops a probe's recording under the key stopProbeRecording; FACTORY pairs that
 * key with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

public class StopProbeRecordingCommand extends BaseNamedAction {
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "stopProbeRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StopProbeRecordingCommand.class;
        }
    };

    public StopProbeRecordingCommand() {
        super("stopProbeRecording");
    }

    /**
     * The probe name goes to BaseNamedAction along with the fixed key.
     */
    public StopProbeRecordingCommand(String probeName) {
        super("stopProbeRecording", probeName);
    }
}
