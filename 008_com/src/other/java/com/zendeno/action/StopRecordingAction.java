/*
 * Recording action keyed stopRecording that only picks which options are enabled; persistence
 * comes from RecordingAction.
 */
package com.zendeno.action;

import java.util.EnumSet;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class StopRecordingAction extends RecordingAction {
    public static final ActionFactory stopRecordingType = new ActionFactory() {
        public String getKey() {
            return "stopRecording";
        }

        public Class<? extends Action2> getActionClass() {
            return StopRecordingAction.class;
        }
    };

    public StopRecordingAction() {
        super("stopRecording");
    }

    /**
     * A null set means no options are enabled.
     */
    public StopRecordingAction(EnumSet<RecordingOption> enabledOptions) {
        super("stopRecording", enabledOptions);
    }

    public StopRecordingAction(RecordingOption option) {
        // Wraps one option in a set, so exactly that option is enabled.
        this(EnumSet.of(option));
    }
}
