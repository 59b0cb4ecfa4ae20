/*
 * Decodes probe telemetry: a shared list of bucket indices, then one SingleProbeData per true
 * flag, each holding integer ranges and optional TrackingData entries. TrackingInfo objects are
 * cached by index in trackingCache. The first occurrence carries the full info, and later ones
 * refer to it by index, so entries must be read in stream order and the cache must live as long as
 * the stream. readRanges is the common decoder for the integer range arrays.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.structures.TrackingInfo;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProbeTelemetryData extends ProfilingData {

    /**
     * Shared across reads: TrackingData stores each newly sent TrackingInfo here and looks up
     * referenced ones by index.
     */
    private Int2ObjectMap<TrackingInfo> trackingCache;

    private List<SingleProbeData> probeData;

    public ProbeTelemetryData(Int2ObjectMap<TrackingInfo> cache) {
        this.trackingCache = cache;
    }

    /**
     * Builds from already-decoded data with a fresh, empty tracking cache.
     */
    public ProbeTelemetryData(List<SingleProbeData> data) {
        this.trackingCache = new Int2ObjectOpenHashMap<TrackingInfo>();
        this.probeData = data;
    }

    public List<SingleProbeData> getProbeData() {
        return this.probeData;
    }

    public boolean isRequest() {
        return false;
    }

    public boolean expectsResponse() {
        return false;
    }

    /**
     * If the leading flag is false, probeData is left as it was: null after the cache constructor,
     * or the list given to the list constructor.
     */
    public void readFrom(AgentEvent in, int freqMarker) throws IOException {
        if(in.readBoolean()) {
            this.probeData = new ArrayList<>();
            int nBuckets = in.readInt();
            IntArrayList indices = new IntArrayList(nBuckets);

            // All SingleProbeData entries from one read share this same indices list.
            for (int i = 0; i < nBuckets; ++i) {
                indices.add(in.readInt());
            }

            while (in.readBoolean()) {
                this.probeData.add(new SingleProbeData(in, this.trackingCache, indices));
            }
        }
    }

    /**
     * Reads a count of lists and then, for each list, a length followed by that many ints; for
     * example 2, 3, 5, 6, 7, 0 yields [5, 6, 7] and [].
     */
    private static IntArrayList[] readRanges(AgentEvent in) throws IOException {
        IntArrayList[] data = new IntArrayList[in.readInt()];

        for(int i = 0; i < data.length; ++i) {
            int n = in.readInt();
            data[i] = new IntArrayList(n);

            for(int j = 0; j < n; ++j) {
                data[i].add(in.readInt());
            }
        }

        return data;
    }

    public String toString() {
        return "ProbeTelemetryData{data=" + this.probeData + "}";
    }

    /**
     * One tracking entry: a cache index, a flag saying whether the full TrackingInfo follows, a
     * start index and range data.
     */
    public static class TrackingData {
        private int startIndex;

        private TrackingInfo trackingInfo;

        private IntArrayList[] data;

        public TrackingData(AgentEvent in, Int2ObjectMap<TrackingInfo> cache) throws IOException {
            int trackingInfoIndex = in.readInt();
            // True means a new TrackingInfo follows and is cached under the index, replacing any
            // earlier entry there; false means reuse the cached one.
            if(in.readBoolean()) {
                this.trackingInfo = new TrackingInfo();
                this.trackingInfo.read(in, Integer.MAX_VALUE);
                cache.put(trackingInfoIndex, this.trackingInfo);
            } else {
                // An index that was never cached yields the map's default return value.
                this.trackingInfo = cache.get(trackingInfoIndex);
            }

            this.startIndex = in.readInt();
            this.data = ProbeTelemetryData.readRanges(in);
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public TrackingInfo getTrackingInfo() {
            return this.trackingInfo;
        }

        public IntArrayList[] getData() {
            return this.data;
        }

        public String toString() {
            return "TrackingData{startIndex=" + this.startIndex + ", trackingInfo=" + this.trackingInfo + ", data=" + (this.data == null?null: Arrays.asList(this.data)) + "}";
        }
    }

    /**
     * Telemetry for one probe: name, start index, range data, the shared bucket indices and any
     * tracking entries that follow behind true flags.
     */
    public static class SingleProbeData {
        private String name;

        private int startIndex;

        private IntArrayList[] data;

        private IntArrayList indices;

        private List<TrackingData> trackingDataList;

        public SingleProbeData(String name, int startIndex, IntArrayList[] data, IntArrayList indices) {
            this.name = name;
            this.startIndex = startIndex;
            this.data = data;
            this.indices = indices;
        }

        private SingleProbeData(AgentEvent in, Int2ObjectMap<TrackingInfo> cache, IntArrayList indices) throws IOException {
            this.name = in.readUTF();
            this.startIndex = in.readInt();
            this.data = ProbeTelemetryData.readRanges(in);
            this.indices = indices;

            while(in.readBoolean()) {
                // The list is created only when at least one tracking entry exists, so it stays
                // null for probes without any.
                if(this.trackingDataList == null) {
                    this.trackingDataList = new ArrayList();
                }

                this.trackingDataList.add(new TrackingData(in, cache));
            }

        }

        public IntArrayList getIndices() {
            return this.indices;
        }

        public String getName() {
            return this.name;
        }

        public int getStartIndex() {
            return this.startIndex;
        }

        public IntArrayList[] getData() {
            return this.data;
        }

        public List<ProbeTelemetryData.TrackingData> getTrackingDataList() {
            // Hides the null case by returning an empty list, which callers cannot add to.
            return (List)(this.trackingDataList == null?Collections.emptyList():this.trackingDataList);
        }

        public String toString() {
            return "SingleProbeData{name=\'" + this.name + '\'' + ", startIndex=" + this.startIndex + ", data=" + (this.data == null?null: Arrays.asList(this.data)) + ", trackingDataList=" + this.trackingDataList + "}";
        }
    }
}
