package com.zendeno.probe.action;

import com.zendeno.settings.Messages2;

/**
 * The key names the child element in RecordingTypeAction settings, so renaming a key breaks stored
 * settings.
 */
public enum RecordingType2
{
    /**
     * CPU and ALLOCATION are the only types enabled by default.
     */
    CPU(Messages2.getText("recording.type.cpu.data"), "cpu", true),
    ALLOCATION(Messages2.getText("recording.type.allocation"), "allocation", true),
    THREAD(Messages2.getText("recording.type.thread"), "thread", false),
    VM_TELEMETRY(Messages2.getText("recording.type.vm.telemetry"), "telemetry", false),
    COMPLEXITY(Messages2.getText("recording.type.complexity"), "complexity", false);

    private final String label;
    private final String key;
    /**
     * This flag is not read by RecordingTypeAction, which starts with an empty set.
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
