/*
 * Defines the stopRecording action type on top of RecordingTypeAction. Its constructors start with
 * no recording kinds, with a given set, or with exactly one kind.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import java.util.EnumSet;

public class StopRecording extends RecordingTypeAction
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "stopRecording";
        }

        public Class<? extends Action2> getActionClass()
        {
            return StopRecording.class;
        }
    };

    public StopRecording()
    {
        super(DESCRIPTOR.getName());
    }
    
    public StopRecording(EnumSet<RecordingType2> types)
    {
        super(DESCRIPTOR.getName(), types);
    }

    public StopRecording(RecordingType2 type)
    {
        // EnumSet.of creates a new one-element set, so the action does not share it with the
        // caller.
        this(EnumSet.of(type));
    }
}
