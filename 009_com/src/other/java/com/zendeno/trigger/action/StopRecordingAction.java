/*
 * Recording-types action under the key "stopRecording" whose constructors start it with no kinds,
 * a given set, or a single kind.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import java.util.EnumSet;

public class StopRecordingAction extends RecordingTypesAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "stopRecording";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return StopRecordingAction.class;
        }
    };

    public StopRecordingAction() {
        super("stopRecording");
    }

    /**
     * The set is kept, not copied, so later edits through setRecording or load change it; a null
     * set becomes empty.
     */
    public StopRecordingAction(EnumSet<RecordingType2> recordingTypes) {
        super("stopRecording", recordingTypes);
    }

    public StopRecordingAction(RecordingType2 recordingType) {
        this(EnumSet.of(recordingType));
    }
}
