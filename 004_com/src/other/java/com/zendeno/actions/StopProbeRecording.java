/*
 * Declares the stopProbeRecording request and adds no fields to ProbeState. The second constructor
 * also passes a probe name to it. TYPE pairs the name stopProbeRecording with this class.
 */
package com.zendeno.actions;

import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

public class StopProbeRecording extends ProbeState
{
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "stopProbeRecording";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StopProbeRecording.class;
        }
    };

    public StopProbeRecording() {
        super("stopProbeRecording");
    }

    public StopProbeRecording(String probeName) {
        super("stopProbeRecording", probeName);
    }
}
