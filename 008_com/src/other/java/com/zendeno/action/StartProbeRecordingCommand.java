/*
 * Probe-bound action carrying one extra flag, events, that goes through an XML attribute after the
 * ActionBase data. DESCRIPTOR maps "startProbeRecording" to this class.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.model.trigger.TriggerAction;

import org.jdom.Element;

public class StartProbeRecordingCommand extends ActionBase {
    public StartProbeRecordingCommand() {
        super("startProbeRecording");
    }

    public StartProbeRecordingCommand(String probeId, boolean events) {
        super("startProbeRecording", probeId);
        this.events = events;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        this.events = events;
    }

    /**
     * Defaults to true. Field initializers run before the constructor body, so the two-argument
     * constructor's assignment overrides this default.
     */
    private boolean events = true;

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        events = readBoolean(element, "events", events);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        // Writes the flag through Boolean.toString, so the attribute text is true or false.
        element.setAttribute("events", Boolean.toString(events));
    }

    public static final ActionFactory DESCRIPTOR = new ActionFactory() {
        @Override
        public String getKey() {
            return "startProbeRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartProbeRecordingCommand.class;
        }
    };

}
