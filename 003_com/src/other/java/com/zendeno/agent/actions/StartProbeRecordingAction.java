/*
 * Configures an action that starts recording for a named probe. It holds an events flag and an
 * array of per-level flags sized from the probe found by that name. The array is rebuilt when the
 * probe name changes and when reading from an element. It stays null while no probe of that name
 * is known. DESCRIPTOR binds the name startProbeRecording to this class.
 */
package com.zendeno.agent.actions;

import com.zendeno.config.agent.ActionDescriptor;
import com.zendeno.config.agent.Action;
import com.zendeno.config.Probe;

import java.util.Objects;

import org.jdom2.Element;

public class StartProbeRecordingAction extends ProbeAction {
    private boolean events = false;
    /**
     * Stays null until setProbeName or readFromElement creates it. Its length is the matched
     * probe's level.
     */
    private boolean[] recordSpecial;

    public static final ActionDescriptor DESCRIPTOR = new ActionDescriptor() {
        @Override
        public String getName() {
            return "startProbeRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StartProbeRecordingAction.class;
        }
    };

    public StartProbeRecordingAction() {
        super("startProbeRecording");
    }

    public StartProbeRecordingAction(String probeName, boolean events) {
        super("startProbeRecording", probeName);
        this.events = events;
    }

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        firePropertyChange("events", this.events, events);
        this.events = events;
    }

    /**
     * Returns the field itself, so writes into this array bypass property change events.
     */
    public boolean[] getRecordSpecial() {
        return recordSpecial;
    }

    /**
     * Needs a non-null array and an i from 0 to its length minus one. Otherwise it throws
     * NullPointerException or ArrayIndexOutOfBoundsException.
     */
    public void setRecordSpecial(boolean b, int i) {
        firePropertyChange("recordSpecial", recordSpecial[i], b);
        recordSpecial[i] = b;
    }

    @Override
    public void setProbeName(String probeName) {
        String oldProbeName = getProbeName();
        super.setProbeName(probeName);
        // The array is rebuilt only on a real name change, so setting the same name again keeps
        // the flags. A change discards them: for example, a probe of level 3 yields three false
        // flags.
        if (!Objects.equals(oldProbeName,probeName)) {
            recordSpecial = newRecordSpecialArray();
        }
    }

    @Override
    public void readFromElement(Element element) {
        super.readFromElement(element);

        events = readAttribute(element, "events", events);

        // Built after the superclass has read its part, so the length follows the probe name in
        // effect at that point.
        recordSpecial = newRecordSpecialArray();
        readAttribute(element, "recordSpecial", recordSpecial);
    }

    @Override
    public void writeToElement(Element element) {
        super.writeToElement(element);

        writeAttribute(element, "events", events, false);
        // The default is a fresh all-false array of the same length.
        writeAttribute(element, "recordSpecial", recordSpecial, newRecordSpecialArray());
    }

    // null if no probe with the current name is known
    private boolean[] newRecordSpecialArray() {
        Probe probe = Probe.findByName(getProbeName());
        if (probe != null) {
            return new boolean[probe.getLevel()];
        }
        else {
            return null;
        }
    }
}
