/*
 * Telemetry for one probe, read in its constructor: a name, a start index, an array of time lists
 * via ProbeTelemetryResponse.readTelemetryTimes, and then a flag-led list of TrackingData. The map
 * passed in is handed to each TrackingData for tracking info lookups.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SingleProbeData {
    private String name;
    private int startIndex;
    private IntArrayList[] data;
    /**
     * Stays null until the first tracking entry is read; the getter turns null into an empty list.
     */
    private List trackingDataList;

    /**
     * Package-private, so only code in this package, such as ProbeTelemetryResponse, can create
     * instances from a reader.
     */
    SingleProbeData(DataReader reader, IntObjectHashMap elementFactory) throws IOException {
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
    public IntArrayList[] getData() {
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
