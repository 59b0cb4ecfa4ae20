/*
 * Passes the stopRecording name and an optional set of categories to FlagSetConfig. The
 * single-category constructor wraps its argument in a one-element EnumSet.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

import java.util.EnumSet;

public class StopRecordingAction extends FlagSetConfig {
    public static final ActionFactory DESCRIPTOR = new StopRecordingDescriptor();
    
    public StopRecordingAction() {
        super("stopRecording");
    }

    public StopRecordingAction(EnumSet categories) {
        super("stopRecording", categories);
    }
    
    public StopRecordingAction(DataCategory category) {
        this(EnumSet.of(category));
    }
}
