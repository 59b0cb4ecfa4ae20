/*
 * Describes a request to start recording for one named probe, with an events flag and a boolean
 * array sized from the probe type found by that name. Setting a different probe name rebuilds the
 * array, which drops earlier selections. Reading properties also rebuilds the array and then fills
 * it from the stored XML. The array field starts as null, and it stays null whenever no probe type
 * matches the name.
 */
package com.zendeno.actions;

import com.zendeno.backend.ProbeType;
import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

import java.util.Objects;

import org.jdom2.Element;

public class StartProbeRecording extends ProbeState
{
    private boolean events         = false;
    private boolean[] recordSpecial;

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startProbeRecording";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StartProbeRecording.class;
        }
    };

    public StartProbeRecording() {
        super("startProbeRecording");
    }

    public StartProbeRecording(String probeName, boolean events) {
        super("startProbeRecording", probeName);
        this.events = events;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        recordChange("events", this.events, events);
        this.events = events;
    }

    public boolean[] getRecordSpecial() {
        return recordSpecial;
    }

    /**
     * recordSpecial must be non-null and index must lie within its length. The old element value
     * is recorded before it is replaced.
     */
    public void setRecordSpecial(boolean isSelected, int index) {
        recordChange("recordSpecial", recordSpecial[index], isSelected);
        recordSpecial[index] = isSelected;
    }

    @Override
    public void setProbeName(String probeName) {
        // The previous name is captured first so that it can be compared after the superclass
        // stores the new one.
        String oldName = getProbeName();
        super.setProbeName(probeName);
        if (!Objects.equals(oldName, probeName)) {
            // A new array is built only when the name really differs, so setting the same name
            // again keeps the existing selections.
            recordSpecial = newRecordSpecial();
        }
    }

    @Override
    public void readProperties(Element root)
    {
        super.readProperties(root);

        events         = readValue(root, "events", events);
        // The array is built after super.readProperties because its length depends on the current
        // probe name.
        recordSpecial  = newRecordSpecial();
        readValue(root, "recordSpecial", recordSpecial); // sets values in array
    }

    @Override
    public void writeProperties(Element root)
    {
        super.writeProperties(root);
        writeValue(root, "events", events, false);
        // The default is a freshly built array of the same length with every entry false.
        writeValue(root, "recordSpecial", recordSpecial, newRecordSpecial());
    }

    private boolean[] newRecordSpecial() {
        // Example: a probe type whose getPriority returns 3 gives a three-element array with every
        // entry false, and a name with no matching type gives null.
        ProbeType probeType = ProbeType.findByName(getProbeName());
        if ( probeType != null )
            return new boolean[probeType.getPriority()];
        else
            return null;
    }
}
