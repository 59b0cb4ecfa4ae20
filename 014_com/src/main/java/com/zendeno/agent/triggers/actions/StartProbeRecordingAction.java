/*
 * Trigger action that starts probe recording for the probe name the parent class holds. It passes
 * an events flag and an optional array of flags, one per position, both read from XML attributes.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeRecordingAction extends ProbeRecordingAction
{
    private boolean events;
    private boolean recordSpecial[];

    public StartProbeRecordingAction(XMLElement xmlelement)
    {
        super(xmlelement);
        // Events are recorded unless the attribute says otherwise.
        events = xmlelement.getBooleanAttribute("events", true);
        String s = xmlelement.getStringAttribute("recordSpecial", null);
        // When the attribute is missing or blank, recordSpecial stays null and null is what the
        // controller receives.
        if(s != null && s.trim().length() > 0)
        {
            String parts[] = s.split(",");
            recordSpecial = new boolean[parts.length];
            for(int i = 0; i < parts.length; i++)
                recordSpecial[i] = Boolean.parseBoolean(parts[i]);

        }
    }

    public void execute()
    {
        ControllerImpl.startProbeRecording(name, events, recordSpecial);
    }

}
