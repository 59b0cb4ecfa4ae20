/*
 * Configures an action that stops recording for a set of categories. It reuses all category
 * handling and persistence from RecordingAction. DESCRIPTOR binds the name stopRecording to this
 * class.
 */
package com.zendeno.agent.actions;

import com.zendeno.config.agent.ActionDescriptor;
import com.zendeno.config.agent.Action;

import java.util.EnumSet;
import java.util.Set;

public class StopRecordingAction extends RecordingAction {
    public static final ActionDescriptor DESCRIPTOR = new ActionDescriptor() {
        @Override
        public String getName() {
            return "stopRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StopRecordingAction.class;
        }
    };

    public StopRecordingAction() {
        super("stopRecording");
    }

    public StopRecordingAction(Set<RecordingCategory> categories) {
        super("stopRecording", categories);
    }

    /**
     * Wraps a single category in a new EnumSet; a null category throws NullPointerException.
     */
    public StopRecordingAction(RecordingCategory category) {
        this(EnumSet.of(category));
    }
}
