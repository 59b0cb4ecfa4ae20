/*
 * Decodes a probe telemetry reply from a command stream. After the base fields, a presence flag
 * decides whether anything follows. If it does, the reader gets a length-prefixed list of ints for
 * the times, then a run of per-probe records, each preceded by a true boolean. Each probe record
 * holds its name, a start index and nested int arrays, then its own run of tracking records. A
 * tracking record either carries its tracking info inline or refers by id to info stored earlier
 * in the shared tree loader. That loader is the only state that outlives a single read, so ids can
 * be resolved across replies that use the same loader.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.model.base.lookup.CachingTreeLoader;
import com.zendeno.core.model.base.lookup.TreeLoader;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProbeTelemetryResponse extends AgentCommand {
    /**
     * TrackingData stores inline tracking info in this loader under its id and later looks up
     * by-id references in it, so the same instance has to be passed to every response that may
     * refer back.
     */
    private TreeLoader<TrackingInfo> trackingSource;
    private List<SingleProbeData> probeData;
    private IntArrayList telemetryTimes;

    public ProbeTelemetryResponse(CachingTreeLoader<TrackingInfo> trackingSource) {
        this.trackingSource = trackingSource;
    }

    public List<SingleProbeData> getProbeData() {
        return probeData;
    }

    public IntArrayList getTelemetryTimes() {
        return telemetryTimes;
    }

    /**
     * When the leading flag is false, probeData and telemetryTimes keep their previous values,
     * which are null on a fresh instance.
     */
    public void read(CommandReader in) throws IOException {
        super.read(in);
        if (in.readBoolean()) {
            probeData = new ArrayList<SingleProbeData>();

            // The times come as a count followed by that many ints; for example, 3, 10, 20, 30
            // gives [10, 20, 30].
            int telemetryTimesLength = in.readInt();
            telemetryTimes = new IntArrayList(telemetryTimesLength);

            for (int i = 0; i < telemetryTimesLength; i++) {
                telemetryTimes.add(in.readInt());
            }

            // Each probe record is introduced by true, and a false ends the run, so an immediate
            // false leaves probeData as an empty list rather than null.
            while (in.readBoolean()) {
                probeData.add(new SingleProbeData(in, trackingSource));
            }
        }
    }

    /**
     * Reads an outer count, then for each slot a size and that many ints; for example, the stream
     * 2, 1, 5, 0 yields [[5], []].
     */
    private static IntArrayList[] readTimeArrays(CommandReader in) throws IOException {
        IntArrayList[] telemetryData = new IntArrayList[in.readInt()];

        for (int i = 0; i < telemetryData.length; i++) {
            int size = in.readInt();
            telemetryData[i] = new IntArrayList(size);

            for (int j = 0; j < size; j++) {
                telemetryData[i].add(in.readInt());
            }
        }

        return telemetryData;
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isCumulative() {
        return false;
    }

    public String toString() {
        return "ProbeTelemetryData{" +
                "data=" + probeData +
                ", telemetryTimes=" + telemetryTimes +
                '}';
    }

    /**
     * Package-level entry point that the nested record classes use to read their nested int
     * arrays.
     */
    static IntArrayList[] readTelemetryTimes(CommandReader reader) throws IOException {
        return readTimeArrays(reader);
    }

    /**
     * One tracking entry of a probe: resolved tracking info, a start index and nested int arrays,
     * read in that order.
     */
    public static class TrackingData {
        private int startIndex;
        private TrackingInfo trackingInfo;
        private IntArrayList[] data;

        public TrackingData(CommandReader reader, TreeLoader<TrackingInfo> trackingSource) throws IOException {
            int trackingId = reader.readInt();

            // True means the tracking info follows inline; it is read here and stored under
            // trackingId so later records can refer to it. False means only the id was sent, and
            // the info is taken from the loader.
            if (reader.readBoolean()) {
                trackingInfo = new TrackingInfo();
                trackingInfo.read(reader, Integer.MAX_VALUE);

                trackingSource.put(trackingId, trackingInfo);
            } else {
                trackingInfo = trackingSource.get(trackingId);
            }

            // The start index and arrays come after the tracking info on the wire, so this order
            // must match the writer's.
            startIndex = reader.readInt();
            data = readTelemetryTimes(reader);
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

        @Override
        public String toString() {
            return "TrackingData{" +
                    "startIndex=" + startIndex +
                    ", trackingInfo=" + trackingInfo +
                    ", data=" + (data == null ? null : Arrays.asList(data)) +
                    '}';
        }
    }

    /**
     * One probe's telemetry block: name, start index, nested int arrays, then zero or more
     * tracking entries.
     */
    public static class SingleProbeData {
        private String name;
        private int startIndex;
        private IntArrayList[] data;
        private List<TrackingData> trackingDataList;

        private SingleProbeData(CommandReader in, TreeLoader<TrackingInfo> trackingSource) throws IOException {
            name = in.readUTF();
            startIndex = in.readInt();
            data = readTelemetryTimes(in);

            // The list is created only when at least one tracking record is present, which is why
            // the getter substitutes an empty list.
            while (in.readBoolean()) {
                if (trackingDataList == null) {
                    trackingDataList = new ArrayList<TrackingData>();
                }
                trackingDataList.add(new TrackingData(in, trackingSource));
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

        public List<TrackingData> getTrackingDataList() {
            // The empty list returned here is the shared immutable one from Collections, so
            // callers must not add to it.
            return trackingDataList == null ? Collections.<TrackingData>emptyList() : trackingDataList;
        }

        @Override
        public String toString() {
            return "SingleProbeData{" +
                    "name='" + name + '\'' +
                    ", startIndex=" + startIndex +
                    ", data=" + (data == null ? null : Arrays.asList(data)) +
                    ", trackingDataList=" + trackingDataList +
                    '}';
        }
    }
}
