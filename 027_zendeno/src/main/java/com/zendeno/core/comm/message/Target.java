package com.zendeno.core.comm.message;

/**
 * What a command is aimed at: its id, the kind of recording and whether the recording is dynamic.
 */
public interface Target {
    int getId();

    boolean isDynamic();

    RecordingType getRecordingType();
}
