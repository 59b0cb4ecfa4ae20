/*
 * Action keyed stopMonitorRecording with no settings of its own, only a factory that maps the key
 * to this class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StopMonitorRecordingAction extends Action2 {
    /**
     * Uses the same key as the type given to the super constructor.
     */
    public static final ActionFactory stopMonitorRecordingType = new ActionFactory() {
        public String getKey() {
            return "stopMonitorRecording";
        }

        public Class<? extends Action2> getActionClass() {
            return StopMonitorRecordingAction.class;
        }
    };

    public StopMonitorRecordingAction() {
        super("stopMonitorRecording");
    }
}
