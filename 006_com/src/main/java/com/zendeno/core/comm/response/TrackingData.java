/*
 * Telemetry for one tracking id, read in its constructor. A flag either carries a new
 * TrackingInfo, which is stored in the shared map under the id, or refers to one stored earlier. A
 * start index and an array of time lists follow.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.serial.DataReader;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.IOException;
import java.util.Arrays;

public class TrackingData {
    private int startIndex;
    private TrackingInfo trackingInfo;
    private IntArrayList[] data;

    public TrackingData(DataReader reader, IntObjectHashMap elementFactory) throws IOException {
        int trackingId = reader.readInt();
        // True means the definition is on the stream; false reuses the stored one, and gives null
        // if the id was never defined in this map.
        if (reader.readBoolean()) {
            trackingInfo = new TrackingInfo();
            trackingInfo.read(reader, Integer.MAX_VALUE);
            elementFactory.put(trackingId, trackingInfo);
        } else {
            trackingInfo = (TrackingInfo) elementFactory.get(trackingId);
        }
        // Read after the tracking info, so the wire order is id, flag, optional info, start index,
        // time lists.
        startIndex = reader.readInt();
        data = ProbeTelemetryResponse.readTelemetryTimes(reader);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public TrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public IntArrayList[] getData() {
        return data;
    }

    public String toString() {
        return "TrackingData{" +
                "startIndex=" + startIndex +
                ", trackingInfo=" + trackingInfo +
                ", data=" + (data == null ? null : Arrays.asList(data)) +
                '}';
    }
}
