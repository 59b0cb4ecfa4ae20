/*
 * A named probe action for stopProbeRecording with no extra settings. The one-argument constructor
 * fills the inherited name, and the other leaves it null.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

public class StopProbeRecordingAction extends NamedProbeAction {
    public static final ActionFactory DESCRIPTOR = new StopProbeRecordingDescriptor();
    
    public StopProbeRecordingAction() {
        super("stopProbeRecording");
    }
    
    public StopProbeRecordingAction(String name) {
        super("stopProbeRecording", name);
    }
}
