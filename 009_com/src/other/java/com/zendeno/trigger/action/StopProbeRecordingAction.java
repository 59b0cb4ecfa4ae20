/*
 * Named action under the key "stopProbeRecording" that adds no state; its two constructors pass
 * either a given name or, through DefaultNamedAction, a null name to the imported NamedAction
 * base.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

public class StopProbeRecordingAction extends DefaultNamedAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "stopProbeRecording";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return StopProbeRecordingAction.class;
        }
    };

    public StopProbeRecordingAction() {
        super("stopProbeRecording");
    }

    public StopProbeRecordingAction(String name) {
        super("stopProbeRecording", name);
    }
}
