/*
 * Reads telemetry for several probes. The stream holds one shared histogram of ints, then, for
 * each probe, its name, a start index, an array of histograms and optional tracking entries. Each
 * tracking entry resolves its TrackingInfo through a map keyed by tracking id. The entry either
 * stores a new info read from the stream or takes one stored earlier, which may come from an
 * earlier response when the caller passes the same map to the constructor. The response is neither
 * complete nor recordable.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.collection.table.Histogram;
import com.zendeno.core.util.collection.map.ExecutionSiteMap;
import com.zendeno.core.util.collection.map.ExecutionSiteMapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProbeTelemetriesResponse extends CommandResponse {

    /**
     * Shared by every ProbeData and TrackingEntry read by this response, so a tracking id sent in
     * full once can be referred to by id alone later.
     */
    private ExecutionSiteMapView<TrackingInfo> trackingMap;
    private List<ProbeData> probeData;

    public ProbeTelemetriesResponse(ExecutionSiteMap<TrackingInfo> trackingMap) {
        this.trackingMap = trackingMap;
    }

    /**
     * Builds a response from data the caller supplies, with a fresh, empty tracking map.
     */
    public ProbeTelemetriesResponse(List<ProbeData> probeData) {
        trackingMap = new ExecutionSiteMap<>();
        this.probeData = probeData;
    }

    public List<ProbeData> getProbeData() {
        return probeData;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        // A false flag leaves probeData as the constructor set it, which is null for the map
        // constructor.
        if (in.readBoolean()) {
            probeData = new ArrayList<>();
            int count = in.readInt();
            // This histogram is read once and handed to every ProbeData of the response.
            Histogram histogram = new Histogram(count);
            for (int i = 0; i < count; i++) {
                histogram.add(in.readInt());
            }
            while (in.readBoolean()) {
                probeData.add(new ProbeData(in, trackingMap, histogram));
            }
        }
    }

    /**
     * The layout is a count of histograms, then, for each, a length followed by that many ints.
     * For example, the values 2, 3, a, b, c, 0 yield one histogram of three values and one empty
     * histogram.
     */
    private static Histogram[] readHistograms(ProfileInput in) throws IOException {
        Histogram[] histograms = new Histogram[in.readInt()];
        for (int j = 0; j < histograms.length; j++) {
            int length = in.readInt();
            histograms[j] = new Histogram(length);
            for (int i = 0; i < length; i++) {
                histograms[j].add(in.readInt());
            }
        }
        return histograms;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public String toString() {
        return "ProbeTelemetryData{" +
                "data=" + probeData +
                '}';
    }

    public static class ProbeData {

        private String name;
        private int startIndex;
        private Histogram[] histograms;
        private List<TrackingEntry> trackingEntries;
        private Histogram histogram;

        public ProbeData(String name, int startIndex, Histogram[] histograms, Histogram histogram) {
            this.name = name;
            this.startIndex = startIndex;
            this.histograms = histograms;
            this.histogram = histogram;
        }

        /**
         * Reads in this order: name, start index, histograms, then the flagged tracking entries.
         */
        private ProbeData(ProfileInput in, ExecutionSiteMapView<TrackingInfo> trackingMap,
                          Histogram histogram) throws IOException {
            name = in.readUTF();
            startIndex = in.readInt();
            histograms = readHistograms(in);
            this.histogram = histogram;
            while (in.readBoolean()) {
                // The list is created only when at least one entry arrives, and getTrackingEntries
                // hides the null.
                if (trackingEntries == null) {
                    trackingEntries = new ArrayList<>();
                }
                trackingEntries.add(new TrackingEntry(in, trackingMap));
            }
        }

        public Histogram getHistogram() {
            return histogram;
        }

        public String getName() {
            return name;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public Histogram[] getHistograms() {
            return histograms;
        }

        public List<TrackingEntry> getTrackingEntries() {
            // Returns an immutable empty list when no entries were read, so callers never receive
            // null.
            return trackingEntries == null ? Collections.<TrackingEntry> emptyList() :
                    trackingEntries;
        }

        @Override
        public String toString() {
            return "SingleProbeData{" +
                    "name='" + name + '\'' +
                    ", startIndex=" + startIndex +
                    ", data=" + (histograms == null ? null : Arrays.asList(histograms)) +
                    ", trackingDataList=" + trackingEntries +
                    '}';
        }
    }

    public static class TrackingEntry {

        private int startIndex;
        private TrackingInfo trackingInfo;
        private Histogram[] histograms;

        public TrackingEntry(ProfileInput in, ExecutionSiteMapView<TrackingInfo> trackingMap)
                throws IOException {
            int trackingId = in.readInt();
            // A true flag means the full info follows and is stored under its id, replacing any
            // earlier one. Otherwise the info is looked up, and it is null if that id was never
            // stored in this map.
            if (in.readBoolean()) {
                trackingInfo = new TrackingInfo();
                trackingInfo.read(in, Integer.MAX_VALUE);
                trackingMap.put(trackingId, trackingInfo);
            } else {
                trackingInfo = trackingMap.get(trackingId);
            }
            // The start index and histograms come after the tracking info in the stream.
            startIndex = in.readInt();
            histograms = readHistograms(in);
        }

        public int getStartIndex() {
            return startIndex;
        }

        public TrackingInfo getTrackingInfo() {
            return trackingInfo;
        }

        public Histogram[] getHistograms() {
            return histograms;
        }

        @Override
        public String toString() {
            return "TrackingData{" +
                    "startIndex=" + startIndex +
                    ", trackingInfo=" + trackingInfo +
                    ", data=" + (histograms == null ? null : Arrays.asList(histograms)) +
                    '}';
        }
    }
}
