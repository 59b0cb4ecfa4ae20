package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

/**
 * Action on the recording of one probe, named by the element's name attribute; the name defaults
 * to an empty string.
 */
public abstract class ProbeRecordingAction extends TriggerAction {
    protected String name;

    public ProbeRecordingAction(XMLElement action) {
        name = action.getStringAttribute("name", "");
    }
}
