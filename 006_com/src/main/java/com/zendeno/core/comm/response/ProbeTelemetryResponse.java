package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.util.collections.primitive.IntVector;
import com.zendeno.core.util.collections.map.DefaultElementFactory;
import com.zendeno.core.util.collections.map.ElementFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbeTelemetryResponse extends ProfilingData {
    private ElementFactory objectStore;

    // null if the response carried no data
    private List data;
    private IntVector telemetryTimes;

    public ProbeTelemetryResponse(DefaultElementFactory defaultElementFactory) {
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

    public IntVector getTelemetryTimes() {
        return telemetryTimes;
    }

    public void read(DataReader reader, int protocolVersion) throws IOException {
        super.read(reader, protocolVersion);
        if (reader.readBoolean()) {
            data = new ArrayList();
            int probesWithDataCount = reader.readInt();
            telemetryTimes = new IntVector(probesWithDataCount);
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

    static IntVector[] readTelemetryTimes(DataReader reader) throws IOException {
        IntVector[] telemetryTimes = new IntVector[reader.readInt()];
        for (int i0 = 0; i0 < telemetryTimes.length; i0++) {
            int size = reader.readInt();
            telemetryTimes[i0] = new IntVector(size);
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
