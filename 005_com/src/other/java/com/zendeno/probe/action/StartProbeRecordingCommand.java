/*
 * Action that starts recording for a named probe, with a flag for events and a boolean array sized
 * by that probe's getPriority. The array is rebuilt from Probe.findByKey whenever the name changes
 * and whenever XML is read. It is null when no probe matches the name. FACTORY pairs
 * startProbeRecording with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.settings.Probe;
import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

import java.util.Objects;

import org.jdom2.Element;

public class StartProbeRecordingCommand extends BaseNamedAction {
    private boolean recordEvents = false;
    /**
     * Its length is getPriority() of the probe found by name. It stays null until setName changes
     * the name or readFromXml runs, and also when no probe matches.
     */
    private boolean[] recordSpecial;
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "startProbeRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StartProbeRecordingCommand.class;
        }
    };

    public StartProbeRecordingCommand() {
        super("startProbeRecording");
    }

    public StartProbeRecordingCommand(String probeName, boolean recordEvents) {
        super("startProbeRecording", probeName);
        this.recordEvents = recordEvents;
    }

    public boolean isRecordEvents() {
        return recordEvents;
    }

    public void setRecordEvents(boolean recordEvents) {
        // Notifies under "events", the same key used for the flag in XML.
        this.notifyBooleanChange("events", this.recordEvents, recordEvents);
        this.recordEvents = recordEvents;
    }

    public boolean[] getRecordSpecial() {
        return this.recordSpecial;
    }

    /**
     * Requires a non-null array and an index below its length. The old entry is reported before it
     * is overwritten.
     */
    public void setRecordSpecialAt(boolean recordSpecial, int index) {
        this.notifyBooleanChange("recordSpecial", this.recordSpecial[index], recordSpecial);
        this.recordSpecial[index] = recordSpecial;
    }

    @Override
    public void setName(String name) {
        // The old name is captured before the superclass replaces it, so the comparison below can
        // see a change.
        String oldName = this.getName();
        super.setName(name);
        // The array is rebuilt only on a real change. Setting the same name keeps the flags; a new
        // name gives an all-false array sized for the new probe.
        if (!Objects.equals(oldName, name)) {
            this.recordSpecial = this.createRecordSpecial();
        }
    }

    @Override
    public void readFromXml(Element element) {
        super.readFromXml(element);
        this.recordEvents = this.readBoolean(element, "events", this.recordEvents);
        // A fresh array is built after super.readFromXml, so it is sized for whatever name
        // getName() now returns, and the stored flags are then read into it.
        this.recordSpecial = this.createRecordSpecial();
        this.readBooleanArray(element, "recordSpecial", this.recordSpecial);
    }

    @Override
    public void writeToXml(Element element) {
        super.writeToXml(element);
        this.writeBooleanIfChanged(element, "events", this.recordEvents, false);
        // The reference value is a fresh all-false array of the same length, so only flags that
        // differ from all-false count as changed.
        this.writeBooleanArrayIfChanged(element, "recordSpecial", this.recordSpecial, this.createRecordSpecial());
    }

    private boolean[] createRecordSpecial() {
        // For example, a probe whose getPriority() is 3 gives new boolean[3], all false.
        Probe probe = Probe.findByKey(this.getName());
        return probe != null ? new boolean[probe.getPriority()] : null;
    }
}
