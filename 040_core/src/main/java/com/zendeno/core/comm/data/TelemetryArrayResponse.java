/*
 * Decodes one telemetry snapshot into parallel int arrays, one per counter, plus optional extra
 * columns and a hotspot list. Metric descriptions, when sent, are stored in the shared
 * SnapshotState rather than in this object, and getAdditionalInfos reads them back from there. The
 * rows are read row by row: a long timestamp, twelve ints in fixed field order, then one int per
 * extra column. After the rows come the hotspots.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.SnapshotState;
import com.zendeno.core.heap.MetricType;
import com.zendeno.core.heap.Series;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TelemetryArrayResponse extends AgentCommand {
    /**
     * After read, each array has entryCount elements, and index i in every array belongs to the
     * same row.
     */
    private int[] timestamps, threadCounts, gcCounts, heapSizes, liveCounts,
            peakCounts, waitCounts, blockCounts, allocCounts,
            lockCounts, exceptionCounts, classCounts, otherCounts;
    /**
     * Holds one int array per extra column, each entryCount long. It stays null when the stream
     * announces zero extra columns.
     */
    private List<int[]> extraSeries;
    private Series[] hotspots;

    /**
     * Shared holder for metric descriptions, so a snapshot that sends none still exposes the
     * descriptions stored by an earlier read.
     */
    private final SnapshotState host;

    public TelemetryArrayResponse(SnapshotState host) {
        this.host = host;
    }

    public int[] getTimestamps() {
        return timestamps;
    }

    public int[] getThreadCounts() {
        return threadCounts;
    }

    public int[] getGcCounts() {
        return gcCounts;
    }

    public int[] getHeapSizes() {
        return heapSizes;
    }

    public int[] getLiveCounts() {
        return liveCounts;
    }

    public int[] getPeakCounts() {
        return peakCounts;
    }

    public int[] getWaitCounts() {
        return waitCounts;
    }

    public int[] getBlockCounts() {
        return allocCounts;
    }

    public int[] getAllocCounts() {
        return blockCounts;
    }

    public int[] getLockCounts() {
        return lockCounts;
    }

    public int[] getExceptionCounts() {
        return exceptionCounts;
    }

    public int[] getClassCounts() {
        return classCounts;
    }

    public int[] getOtherCounts() {
        return otherCounts;
    }

    public Series[] getHotspots() {
        return hotspots;
    }

    public List<int[]> getExtraSeries() {
        return extraSeries;
    }

    public List<AdditionalTelemetryInfo> getAdditionalInfos() {
        return host.getAdditionalInfos();
    }

    public void read(CommandReader in) throws IOException {
        super.read(in);

        int infoCount = in.readInt();

        // With a count of zero the host is left untouched and keeps its earlier list.
        if (infoCount > 0) {
            List<AdditionalTelemetryInfo> infos = new ArrayList<AdditionalTelemetryInfo>(infoCount);

            for (int i = 0; i < infoCount; i++) {
                AdditionalTelemetryInfo info = new AdditionalTelemetryInfo();
                info.read(in);
                infos.add(info);
            }

            host.setAdditionalInfos(infos);
        }

        int entryCount = in.readInt();
        int extraCount = in.readInt();

        // When extraCount is 0, extraSeries stays null; the inner loop below then runs zero times,
        // so it is never dereferenced.
        if (extraCount > 0) {
            extraSeries = new ArrayList<int[]>(extraCount);

            for (int i = 0; i < extraCount; i++) {
                extraSeries.add(new int[entryCount]);
            }
        }

        timestamps = new int[entryCount];
        threadCounts = new int[entryCount];
        gcCounts = new int[entryCount];
        heapSizes = new int[entryCount];
        liveCounts = new int[entryCount];
        peakCounts = new int[entryCount];
        waitCounts = new int[entryCount];
        blockCounts = new int[entryCount];
        allocCounts = new int[entryCount];
        lockCounts = new int[entryCount];
        exceptionCounts = new int[entryCount];
        classCounts = new int[entryCount];
        otherCounts = new int[entryCount];

        // Each row is read as one long, then twelve ints, then extraCount ints; with extraCount 2,
        // a row is a long followed by fourteen ints.
        for (int i = 0; i < entryCount; i++) {
            // The long is divided by 10000 and then cast, which keeps only the low 32 bits of the
            // quotient; for example, 1234567 becomes 123.
            timestamps[i] = (int) (in.readLong() / 10000L);
            threadCounts[i] = in.readInt();
            gcCounts[i] = in.readInt();
            heapSizes[i] = in.readInt();
            liveCounts[i] = in.readInt();
            peakCounts[i] = in.readInt();
            waitCounts[i] = in.readInt();
            blockCounts[i] = in.readInt();
            allocCounts[i] = in.readInt();
            lockCounts[i] = in.readInt();
            exceptionCounts[i] = in.readInt();
            classCounts[i] = in.readInt();
            otherCounts[i] = in.readInt();

            for (int j = 0; j < extraCount; j++) {
                extraSeries.get(j)[i] = in.readInt();
            }
        }

        hotspots = readHotspots(in);
    }

    /**
     * Reads a count, then lets each Series read its own fields; a count of 0 yields an empty
     * array. It is public and static so other readers can decode the same layout.
     */
    public static Series[] readHotspots(CommandReader in) throws IOException {
        int hotspotCount = in.readInt();
        Series[] hotspots = new Series[hotspotCount];

        for (int i = 0; i < hotspotCount; i++) {
            hotspots[i] = new Series();
            hotspots[i].read(in);
        }

        return hotspots;
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isCumulative() {
        return false;
    }

    /**
     * One extra metric's description as sent by the agent; it can only be read, because write
     * always throws.
     */
    public static class AdditionalTelemetryInfo implements CommandArgs {
        private MetricType type;
        private String description;
        private long maxValue;

        public MetricType getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public long getMaxValue() {
            return maxValue;
        }

        public void read(CommandReader in) throws IOException {
            // Wire order is metric type id, then description, then max value.
            type = MetricType.fromId(in.readInt());
            description = in.readUTF();
            maxValue = in.readLong();
        }

        public void write(CommandWriter commandWriter) throws IOException {
            throw new UnsupportedOperationException();
        }

        public String toString() {
            return "AdditionalTelemetryInfo: " + type + ": " + description + ": maxvalue: " + maxValue;
        }
    }
}
