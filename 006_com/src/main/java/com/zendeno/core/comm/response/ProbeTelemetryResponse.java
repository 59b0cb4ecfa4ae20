/*
 * Reads probe telemetry: after the common header, one flag says whether data follows. If it does,
 * a counted list of times is read first, then a flag-led list of per-probe entries. The map given
 * to the constructor is passed to every entry, so tracking definitions read from one entry serve
 * later references to the same id. readTelemetryTimes is the shared decoder for the arrays of time
 * lists that the entry types read.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeTelemetryResponse extends ProfilingData {
    /**
     * Shared with each SingleProbeData, which passes it on to its TrackingData; they store
     * tracking info by id in it and look it up there.
     */
    private IntObjectHashMap objectStore;

    // null if the response carried no data
    private List data;
    private IntArrayList telemetryTimes;

    public ProbeTelemetryResponse(IntObjectHashMap defaultElementFactory) {
        objectStore = defaultElementFactory;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public List getData() {
        return data;
    }

    public IntArrayList getTelemetryTimes() {
        return telemetryTimes;
    }

    public void read(DataReader reader, int protocolVersion) throws IOException {
        super.read(reader, protocolVersion);
        // When the flag is false, data and telemetryTimes both stay null.
        if (reader.readBoolean()) {
            data = new ArrayList();
            int probesWithDataCount = reader.readInt();
            // The count sizes the list up front, and exactly that many ints follow.
            telemetryTimes = new IntArrayList(probesWithDataCount);
            for (int i0 = 0; i0 < probesWithDataCount; i0++) {
                int time = reader.readInt();
                telemetryTimes.add(time);
            }
            while (reader.readBoolean()) {
                SingleProbeData probeData = new SingleProbeData(reader, objectStore);
                data.add(probeData);
            }
        }
    }

    /**
     * Reads an array count, then for each array slot a size and that many ints. Example: 2, 3, 10,
     * 20, 30, 0 gives two lists, [10, 20, 30] and []. A count or size of zero yields an empty
     * array or empty list.
     */
    static IntArrayList[] readTelemetryTimes(DataReader reader) throws IOException {
        IntArrayList[] telemetryTimes = new IntArrayList[reader.readInt()];
        for (int i0 = 0; i0 < telemetryTimes.length; i0++) {
            int size = reader.readInt();
            telemetryTimes[i0] = new IntArrayList(size);
            for (int i1 = 0; i1 < size; i1++) {
                int time = reader.readInt();
                telemetryTimes[i0].add(time);
            }
        }
        return telemetryTimes;
    }

    public String toString() {
        return "ProbeTelemetryData{" +
                "data=" + data +
                ", telemetryTimes=" + telemetryTimes +
                '}';
    }
}
