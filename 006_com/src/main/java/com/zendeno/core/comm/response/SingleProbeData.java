package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.util.collections.primitive.IntVector;
import com.zendeno.core.util.collections.map.ElementFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SingleProbeData {
    private String name;
    private int startIndex;
    private IntVector[] data;
    private List trackingDataList;

    SingleProbeData(DataReader reader, ElementFactory elementFactory) throws IOException {
        name = reader.readUTF();
        startIndex = reader.readInt();
        data = ProbeTelemetryResponse.readTelemetryTimes(reader);
        while (reader.readBoolean()) {
            if (trackingDataList == null) {
                trackingDataList = new ArrayList();
            }
            TrackingData trackingData = new TrackingData(reader, elementFactory);
            trackingDataList.add(trackingData);
        }
    }
    public String getName() {
        return name;
    }
    public int getStartIndex() {
        return startIndex;
    }
    public IntVector[] getData() {
        return data;
    }

    public List getTrackingDataList() {
        return trackingDataList == null ? Collections.EMPTY_LIST : trackingDataList;
    }

    public String toString() {
        return "SingleProbeData{" +
                "name='" + name + '\'' +
                ", startIndex=" + startIndex +
                ", data=" + (data == null ? null : Arrays.asList(data)) +
                ", trackingDataList=" + trackingDataList +
                '}';
    }
}
