/*
 * Decodes probe telemetry from the agent into a list of per-probe records. read takes an optional
 * block holding one shared index list followed by a boolean-terminated series of SingleProbeData,
 * each carrying int column lists and an optional series of TrackingData. A TrackingInfo body is
 * sent with its id the first time and cached in trackingCache, so later TrackingData entries with
 * that id reuse the same object. One constructor takes the cache from the caller, so several
 * instances can share it; the other creates a new cache.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.structures.TrackingInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProbeTelemetry extends ProfilingData {

    /**
     * Per-probe record: a name, a start index, one IntList per column and the index list shared
     * with every other probe from the same read.
     */
    public static class SingleProbeData {

        private String name;
        private int startIndex;
        private IntList[] data;
        private IntList indexData;
        private List<TrackingData> trackingDataList;


        public SingleProbeData(String name, int startIndex, IntList[] data, IntList indexData) {
            this.name = name;
            this.startIndex = startIndex;
            this.data = data;
            this.indexData = indexData;
        }

        /**
         * Reads name, start index and columns, then tracking entries each preceded by a true
         * boolean; the list is created only when at least one entry exists.
         */
        private SingleProbeData(DataReader in, Int2ObjectMap<TrackingInfo> trackingCache, IntList indexData) throws IOException {
            this.name = in.readUTF();
            this.startIndex = in.readInt();
            this.data = readArrays(in);
            this.indexData = indexData;
            while (in.readBoolean()) {
                if (trackingDataList == null) {
                    trackingDataList = new ArrayList<>();
                }
                trackingDataList.add(new TrackingData(in, trackingCache));
            }
        }

        public IntList getIndexData() {
            return indexData;
        }

        public String getName() {
            return name;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public IntList[] getData() {
            return data;
        }

        /**
         * Returns an empty list when no tracking entry was read, so callers need no null check.
         */
        public List<TrackingData> getTrackingDataList() {
            return trackingDataList == null ? Collections.emptyList() : trackingDataList;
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


    public static class TrackingData {

        private int startIndex;
        private TrackingInfo trackingInfo;
        private IntList[] data;


        /**
         * The boolean after the id says whether a TrackingInfo body follows; if it does, the body
         * is read and cached, otherwise the cached object is used, which is null for an id never
         * sent.
         */
        public TrackingData(DataReader in, Int2ObjectMap<TrackingInfo> trackingCache) throws IOException {
            int infoId = in.readInt();
            if (in.readBoolean()) {
                trackingInfo = new TrackingInfo();
                trackingInfo.read(in, Integer.MAX_VALUE);
                trackingCache.put(infoId, trackingInfo);
            } else {
                trackingInfo = trackingCache.get(infoId);
            }
            startIndex = in.readInt();
            this.data = readArrays(in);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public TrackingInfo getTrackingInfo() {
            return trackingInfo;
        }

        public IntList[] getData() {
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
     * Null until read sees a true leading flag, unless supplied through the list constructor.
     */
    private List<SingleProbeData> data;
    private Int2ObjectMap<TrackingInfo> trackingCache;


    public ProbeTelemetry(Int2ObjectOpenHashMap<TrackingInfo> trackingCache) {
        this.trackingCache = trackingCache;
    }

    public ProbeTelemetry(List<SingleProbeData> data) {
        this.trackingCache = new Int2ObjectOpenHashMap<>();
        this.data = data;
    }

    public List<SingleProbeData> getData() {
        return data;
    }

    @Override
    public void read(DataReader in, int serialVersion) throws IOException {
        // When the leading flag is false, nothing more is consumed and data stays null.
        if (in.readBoolean()) {
            data = new ArrayList<>();
            int count = in.readInt();
            // The count-prefixed index list is read once and the same IntList is handed to every
            // SingleProbeData below.
            IntList indexData = new IntArrayList(count);
            for (int i = 0; i < count; i++) {
                indexData.add(in.readInt());
            }
            while (in.readBoolean()) {
                data.add(new SingleProbeData(in, trackingCache, indexData));
            }
        }
    }

    /**
     * Format is an array count, then per array an element count and that many ints; for example 2,
     * 3, a, b, c, 0 yields a list of three ints and an empty list.
     */
    private static IntList[] readArrays(DataReader in) throws IOException {
        int arrayCount = in.readInt();
        IntList[] arrays = new IntList[arrayCount];
        for (int i = 0; i < arrays.length; i++) {
            int count = in.readInt();
            arrays[i] = new IntArrayList(count);
            for (int j = 0; j < count; j++) {
                arrays[i].add(in.readInt());
            }
        }
        return arrays;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public String toString() {
        return "ProbeTelemetryData{" +
                "data=" + data +
                '}';
    }
}
