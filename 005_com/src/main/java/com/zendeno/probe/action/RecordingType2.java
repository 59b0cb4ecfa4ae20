/*
 * Lists the recording kinds that a recording action can turn on or off. Each constant has three
 * values: a localized label, which toString returns for display; a key, which RecordingTypeAction
 * uses as the XML child element name when it stores that kind; and a flag saying whether the kind
 * starts out enabled.
 */
package com.zendeno.probe.action;

import com.zendeno.backend.MessageBundle;

public enum RecordingType2
{
    CPU(MessageBundle.getMessage("recording.type.cpu.data"), "cpu", true),
    ALLOCATION(MessageBundle.getMessage("recording.type.allocation"), "allocation", true),
    THREAD(MessageBundle.getMessage("recording.type.thread"), "thread", false),
    VM_TELEMETRY(MessageBundle.getMessage("recording.type.vm.telemetry"), "telemetry", false),
    COMPLEXITY(MessageBundle.getMessage("recording.type.complexity"), "complexity", false);

    private final String label;
    private final String key;
    /**
     * Only CPU and ALLOCATION have this set to true.
     */
    private final boolean enabledByDefault;

    private RecordingType2(String label, String key, boolean enabledByDefault)
    {
        this.label = label;
        this.key = key;
        this.enabledByDefault = enabledByDefault;
    }

    public String getKey()
    {
        return key;
    }

    public boolean isEnabledByDefault()
    {
        return enabledByDefault;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
