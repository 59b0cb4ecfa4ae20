/*
 * Trigger action that starts recording for a set of recording options. The base RecordingAction
 * holds the reset targets. This class adds a separate set of options that are also recorded, and
 * it allows only options that report isRecordable. For each recordable flag, the recorded state is
 * stored as a "resetData" boolean next to the base class's flag data.
 */
package com.zendeno.trigger.action;

import com.zendeno.action.RecordingOption;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import java.util.EnumSet;

import org.jdom2.Element;

public class StartRecording extends RecordingAction {

    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startRecording";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return StartRecording.class;
        }
    };

    /**
     * Never null after construction; each constructor puts an empty set in place when nothing is
     * given.
     */
    private EnumSet<RecordingOption> recordedFlags;


    public StartRecording() {
        super("startRecording");
        this.recordedFlags = EnumSet.noneOf(RecordingOption.class);
    }

    public StartRecording(EnumSet<RecordingOption> resetTargets, EnumSet<RecordingOption> recordedTargets) {
        super("startRecording", resetTargets);
        this.recordedFlags = recordedTargets == null ? EnumSet.noneOf(RecordingOption.class) : recordedTargets;
    }

    public StartRecording(RecordingOption target, boolean recorded) {
        super("startRecording", EnumSet.of(target));
        // For example, StartRecording(opt, false) resets opt but leaves the recorded set empty,
        // while passing true puts opt into both sets.
        this.recordedFlags = recorded ? EnumSet.of(target) : EnumSet.noneOf(RecordingOption.class);
    }

    public boolean isFlagSet(RecordingOption flag) {
        // Options that are not recordable are refused with IllegalArgumentException instead of
        // returning false.
        if (!flag.isRecordable()) {
            throw new IllegalArgumentException(flag.toString());
        }
        return recordedFlags.contains(flag);
    }

    public void setFlag(RecordingOption flag, boolean recorded) {
        if (!flag.isRecordable()) {
            throw new IllegalArgumentException(flag.toString());
        }
        boolean changed;
        if (recorded) {
            changed = recordedFlags.add(flag);
        } else {
            changed = recordedFlags.remove(flag);
        }
        // A change is reported only when add or remove actually changed the set, so setting a flag
        // to the state it already has reports nothing.
        if (changed) {
            notifyStringChange("resetData", null, null);
        }
    }

    @Override
    protected void readFlag(Element eAction, RecordingOption flag) {
        super.readFlag(eAction, flag);
        if (flag.isRecordable()) {
            // A missing key reads as false and only adds the flag; it never removes a flag that is
            // already set.
            boolean resetData = readBoolean(eAction, "resetData", false);
            if (resetData) {
                this.recordedFlags.add(flag);
            }
        }
    }

    @Override
    protected void writeFlag(Element eAction, RecordingOption flag) {
        super.writeFlag(eAction, flag);
        if (flag.isRecordable()) {
            // Written for recordable flags only, matching the condition in readFlag, so the two
            // stay symmetric.
            writeBoolean(eAction, "resetData", recordedFlags.contains(flag));
        }
    }
}
