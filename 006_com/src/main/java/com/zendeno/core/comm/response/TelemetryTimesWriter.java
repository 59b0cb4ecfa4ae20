/*
 * An outgoing message that writes a count followed by each start time as an int; read consumes
 * nothing.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;

/**
 * A message that writes a list of telemetry start times.
 */
class TelemetryTimesWriter implements Message {
    final IntArrayList startTimes;
    final SnapshotLoadResponse owner;

    TelemetryTimesWriter(SnapshotLoadResponse snapshotInstantiator, IntArrayList startTimes) {
        owner = snapshotInstantiator;
        this.startTimes = startTimes;
    }

    public void read(DataReader dataReader, int protocolVersion) throws IOException {
    }

    /**
     * Example: times [3, 7] are written as 2, 3, 7.
     */
    public void write(DataWriter dataWriter, int protocolVersion0) throws IOException {
        dataWriter.writeInt(startTimes.size());
        for (int i0 = 0; i0 < startTimes.size(); i0++) {
            dataWriter.writeInt(startTimes.get(i0));
        }
    }
}
