/*
 * Lists the recording kinds an action can switch on or off, each with a localized label returned
 * by toString, the name of its XML child element, and a default-enabled flag.
 */
package com.zendeno.trigger.action;

import com.zendeno.backend.MessageBundle;

public enum RecordingType2 {

    /**
     * Only CPU and ALLOCATION default to enabled; RecordingTypesAction looks up child elements by
     * these xmlName strings, so renaming one stops saved elements under the old name from loading.
     */
    CPU(MessageBundle.getMessage("recording.type.cpu.data.radio"), "cpu", true),
    ALLOCATION(MessageBundle.getMessage("recording.type.allocation.radio"), "allocation", true),
    THREAD(MessageBundle.getMessage("recording.type.thread.radio"), "thread", false),
    VM_TELEMETRY(MessageBundle.getMessage("recording.type.vm.telemetry.radio"), "telemetry", false),
    COMPLEXITY(MessageBundle.getMessage("recording.type.complexity.radio"), "complexity", false);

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

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
