/*
 * Action that starts recording for a set of recording types, and also keeps a set of types whose
 * flag is stored under "resetData". That flag is accepted only for types whose isEnabledByDefault
 * is true; others raise IllegalArgumentException. FACTORY pairs startRecording with this class.
 */
package com.zendeno.probe.action;

import com.zendeno.settings.trigger.Action;
import com.zendeno.trigger.ActionType;

import java.util.EnumSet;

import org.jdom2.Element;

public class StartRecordingCommand extends RecordingTypeAction {
    public static final ActionType FACTORY = new ActionType() {
        @Override
        public String getKey() {
            return "startRecording";
        }

        @Override
        public Class<? extends Action> getActionClass() {
            return StartRecordingCommand.class;
        }
    };
    /**
     * Never null after construction: each constructor sets it, and a null argument is replaced by
     * an empty set.
     */
    private EnumSet<RecordingType> enabledModes;

    public StartRecordingCommand() {
        super("startRecording");
        this.enabledModes = EnumSet.noneOf(RecordingType.class);
    }

    public StartRecordingCommand(EnumSet<RecordingType> types, EnumSet<RecordingType> enabledModes) {
        super("startRecording", types);
        this.enabledModes = enabledModes != null ? enabledModes : EnumSet.noneOf(RecordingType.class);
    }

    /**
     * For example, (T, true) gives types {T} and enabled {T}; (T, false) gives types {T} and an
     * empty enabled set.
     */
    public StartRecordingCommand(RecordingType type, boolean enabled) {
        super("startRecording", EnumSet.of(type));
        this.enabledModes = enabled ? EnumSet.of(type) : EnumSet.noneOf(RecordingType.class);
    }

    public boolean isModeEnabled(RecordingType type) {
        // Precondition: only types enabled by default may be queried; any other type throws with
        // its string form as the message.
        if (!type.isEnabledByDefault()) {
            throw new IllegalArgumentException(type.toString());
        } else {
            return this.enabledModes.contains(type);
        }
    }

    public void setModeEnabled(RecordingType type, boolean enabled) {
        if (!type.isEnabledByDefault()) {
            throw new IllegalArgumentException(type.toString());
        } else {
            boolean changed;
            if (enabled) {
                // EnumSet add and remove report whether the set changed, so a listener is notified
                // only on a real change, under resetData with null values.
                changed = this.enabledModes.add(type);
            } else {
                changed = this.enabledModes.remove(type);
            }

            if (changed) {
                this.notifyStringChange("resetData", null, null);
            }

        }
    }

    @Override
    protected void loadType(Element typeElement, RecordingType type) {
        super.loadType(typeElement, type);
        // Loading only adds entries. A type that is not enabled by default is skipped, and a
        // missing flag reads as false.
        if (type.isEnabledByDefault()) {
            boolean enabled = this.readBoolean(typeElement, "resetData", false);
            if (enabled) {
                this.enabledModes.add(type);
            }
        }

    }

    @Override
    protected void saveType(Element typeElement, RecordingType type) {
        super.saveType(typeElement, type);
        if (type.isEnabledByDefault()) {
            // The flag is written against false, and only for types enabled by default, matching
            // what loadType reads.
            this.writeBooleanIfChanged(typeElement, "resetData", this.enabledModes.contains(type), false);
        }

    }
}
