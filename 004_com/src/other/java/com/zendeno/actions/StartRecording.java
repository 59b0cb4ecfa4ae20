/*
 * Describes a request to start recording for a set of recorded types. It adds a second set of
 * types flagged for resetData. Only types whose supportsResetData is true may enter that set, and
 * isRecorded and setRecorded reject all others. For each supported type, the flag is stored as a
 * resetData value inside that type's element, through overrides of the per-type read and write
 * hooks of RecordingAction.
 */
package com.zendeno.actions;

import com.zendeno.backend.trigger.ActionFactory;
import com.zendeno.backend.trigger.TrackedRequest;

import java.util.EnumSet;

import org.jdom2.Element;

public class StartRecording extends RecordingAction
{
    /**
     * Action Factory definition
     */
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "startRecording";
        }

        @Override
        public Class<? extends TrackedRequest> getActionClass() {
            return StartRecording.class;
        }
    };

    public StartRecording()
    {
        super("startRecording");
        recordedTypes = EnumSet.noneOf(RecordedType.class);
    }

    public StartRecording(EnumSet<RecordedType> recordingTypes, EnumSet<RecordedType> recordedTypes)
    {
        super("startRecording", recordingTypes);
        // A null set becomes an empty one. A non-null set is kept rather than copied, so later
        // changes through setRecorded also show in the caller's set.
        this.recordedTypes = (recordedTypes == null ? EnumSet.noneOf(RecordedType.class) : recordedTypes);
    }

    private EnumSet<RecordedType> recordedTypes;

    public StartRecording(RecordedType type, boolean recordedType) {
        super("startRecording", EnumSet.of(type));
        // Recording always covers the given type. The type enters the resetData set only when
        // recordedType is true.
        recordedTypes = (recordedType ? EnumSet.of(type) : EnumSet.noneOf(RecordedType.class));
    }

    public boolean isRecorded(RecordedType type) {
        // Example: a type whose supportsResetData is false throws IllegalArgumentException with
        // the type's string form as its message.
        if (!type.supportsResetData())
            throw new IllegalArgumentException(type.toString());

        return recordedTypes.contains(type);
    }

    public void setRecorded(RecordedType type, boolean recorded) {
        if (!type.supportsResetData())
            throw new IllegalArgumentException(type.toString());

        boolean modified;
        // EnumSet add and remove return whether the set changed. Adding a type that is already
        // present therefore records no change.
        if (recorded) {
            modified = recordedTypes.add(type);
        }
        else {
            modified = recordedTypes.remove(type);
        }

        if (modified)
            recordChange("resetData", null, null);
    }

    @Override
    protected void readRecordedType(Element root, RecordedType type)
    {
        super.readRecordedType(root, type);

        if (type.supportsResetData()) {
            // Reading only adds types, so a type already in the set stays there when its stored
            // flag is false or missing.
            if (readValue(root, "resetData", false))
                recordedTypes.add(type);
        }
    }

    @Override
    protected void writeRecordedType(Element root, RecordedType type)
    {
        super.writeRecordedType(root, type);

        if (type.supportsResetData()) {
            writeValue(root, "resetData", recordedTypes.contains(type), false);
        }
    }
}
