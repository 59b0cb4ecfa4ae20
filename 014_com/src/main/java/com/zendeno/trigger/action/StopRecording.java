package com.zendeno.trigger.action;

import com.zendeno.settings.trigger.ActionDescriptor;
import com.zendeno.settings.trigger.TriggerAction;

import java.util.EnumSet;

/**
 * Stop-recording action, parameterised by the set of options it applies to.
 */
public class StopRecording extends RecordingAction {

    public static final ActionDescriptor TYPE = new ActionDescriptor() {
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

    /**
     * Convenience constructor that covers a single option.
     */
    public StopRecording(RecordingOption target) {
        this(EnumSet.of(target));
    }
}
