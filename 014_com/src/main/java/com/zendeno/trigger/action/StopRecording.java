/*
 * Trigger action stored as "stopRecording". It passes a set of recording options to reset on to
 * RecordingAction. One constructor takes a single option and wraps it in a one-element set.
 */
package com.zendeno.trigger.action;

import com.zendeno.action.RecordingOption;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.util.EnumSet;

public class StopRecording extends RecordingAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StopRecording.class;
        }
    };

    public StopRecording() {
        super("stopRecording");
    }

    public StopRecording(EnumSet<RecordingOption> resetTargets) {
        super("stopRecording", resetTargets);
    }

    public StopRecording(RecordingOption target) {
        // Delegates with EnumSet.of(target), so target must not be null.
        this(EnumSet.of(target));
    }
}
