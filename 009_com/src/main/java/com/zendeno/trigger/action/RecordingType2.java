package com.zendeno.trigger.action;

import com.zendeno.model.Messages;

/**
 * Recording kinds. xmlName is the child element name that RecordingTypesAction reads and writes,
 * so renaming it breaks stored configurations.
 */
public enum RecordingType2 {

    CPU(Messages.getString("recording.type.cpu.data.radio"), "cpu", true),
    ALLOCATION(Messages.getString("recording.type.allocation.radio"), "allocation", true),
    THREAD(Messages.getString("recording.type.thread.radio"), "thread", false),
    /**
     * Its XML name is "telemetry", not the constant name.
     */
    VM_TELEMETRY(Messages.getString("recording.type.vm.telemetry.radio"), "telemetry", false),
    COMPLEXITY(Messages.getString("recording.type.complexity.radio"), "complexity", false);

    private final String label;
    private final String xmlName;
    private final boolean defaultEnabled;

    private RecordingType2(String label, String xmlName, boolean defaultEnabled) {
        this.label = label;
        this.xmlName = xmlName;
        this.defaultEnabled = defaultEnabled;
    }

    public String getXmlName() {
        return xmlName;
    }

    /**
     * True only for CPU and ALLOCATION. RecordingTypesAction does not use this when building its
     * set.
     */
    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
