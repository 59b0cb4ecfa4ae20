package com.zendeno.core.telemetry;

/**
 * Told when telemetry snapshot options have been read and asked to fill them before they are
 * written.
 */
public interface SnapshotListener
{
    /**
     * Called after readFrom has filled the options.
     */
    void optionsLoaded(SnapshotOptions options);

    /**
     * Called before the options are written, so the listener can store its current state in them.
     */
    void optionsSaving(SnapshotOptions options);
}
