package com.zendeno.core.comm;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

/**
 * The context a block of profiling data was produced in: the allocation recording rate (every n-th
 * allocation recorded) the data was taken with. The data classes read it after their own values and
 * hand it out unchanged.
 */
public class Context {

    private int recordingRate;

    public void read(DataReader reader, int protocolVersion) throws IOException {
        recordingRate = reader.readInt();
    }

    public int getRecordingRate() {
        return recordingRate;
    }
}
