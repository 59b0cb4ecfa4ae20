/*
 * Parameterless action with the key stopMonitorRecording; FACTORY pairs that key with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

public class StopMonitorRecordingCommand extends Action {
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "stopMonitorRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StopMonitorRecordingCommand.class;
        }
    };

    public StopMonitorRecordingCommand() {
        super("stopMonitorRecording");
    }
}
