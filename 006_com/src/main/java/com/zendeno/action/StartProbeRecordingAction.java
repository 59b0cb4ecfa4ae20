/*
 * Adds an events flag, true by default, to a named probe action for startProbeRecording.
 * NamedAction handles the inherited name first, and the flag follows it in the settings element.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

public class StartProbeRecordingAction extends NamedProbeAction {
    private boolean events = true;
    public static final ActionFactory DESCRIPTOR = new StartProbeRecordingDescriptor();
    
    public StartProbeRecordingAction() {
        super("startProbeRecording");
    }
    
    public StartProbeRecordingAction(String name, boolean events) {
        super("startProbeRecording", name);
        this.events = events;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        this.events = events;
    }
    
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        
        events = readBoolean(element, "events", events);
    }
    
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);

        // Written directly as the text "true" or "false" rather than through writeBoolean.
        element.setAttribute("events", Boolean.toString(events));
    }
}
