/*
 * Decodes a telemetry sample series in three parts. First come optional provider descriptions,
 * stored on the shared ProviderInfos. Next come count rows, each holding a time, twelve fixed ints
 * and extraSeriesCount extra ints. Last comes a bookmark list. The rows are first gathered into
 * one flat, growing buffer and then split by column into thirteen arrays plus one array per extra
 * series. The getters return these arrays themselves, and they stay null until readFrom runs.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;
import com.zendeno.core.comm.ProviderInfos;
import com.zendeno.core.comm.Payload;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.TelemetryType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleSeriesResponse extends BaseResponse {
    private int[] times;
    private int[] counts;
    private int[] minValues;
    private int[] maxValues;
    private int[] sums;
    private int[] averages;
    private int[] totals;
    private int[] minimums;
    private int[] maximums;
    private int[] medians;
    private int[] deviations;
    private int[] pauses;
    private int[] peaks;
    private List<int[]> extraSeries;
    private Bookmark[] additionalInfo;
    /**
     * Provider infos on this shared holder are replaced only when the stream carries at least one.
     */
    private final ProviderInfos provider;

    public SampleSeriesResponse(ProviderInfos provider) {
        this.provider = provider;
    }

    public int[] getTimes() {
        return times;
    }

    public int[] getCounts() {
        return counts;
    }

    public int[] getMinValues() {
        return minValues;
    }

    public int[] getMaxValues() {
        return maxValues;
    }

    public int[] getSums() {
        return sums;
    }

    public int[] getAverages() {
        return averages;
    }

    public int[] getTotals() {
        return totals;
    }

    public int[] getMaximums() {
        return maximums;
    }

    public int[] getMinimums() {
        return minimums;
    }

    public int[] getMedians() {
        return medians;
    }

    public int[] getDeviations() {
        return deviations;
    }

    public int[] getPauses() {
        return pauses;
    }

    public int[] getPeaks() {
        return peaks;
    }

    public Bookmark[] getAdditionalInfo() {
        return additionalInfo;
    }

    public List<int[]> getExtraSeries() {
        return extraSeries;
    }

    public List<AdditionalTelemetryInfo> getProviderInfos() {
        return provider.getProviderInfos();
    }

    @Override
    public void readFrom(PacketReader r) throws IOException {
        super.readFrom(r);
        int providerCount = r.readInt();
        // A count of zero or less leaves the previous provider infos in place.
        if (providerCount > 0) {
            List<AdditionalTelemetryInfo> providerInfos = new ArrayList<AdditionalTelemetryInfo>();
            for (int i = 0; i < providerCount; i++) {
                AdditionalTelemetryInfo info = new AdditionalTelemetryInfo();
                info.readFrom(r);
                providerInfos.add(info);
            }
            provider.setProviderInfos(providerInfos);
        }

        int count = r.readInt();
        int extraSeriesCount = r.readInt();
        // Negative sizes are rejected before any array is sized from them.
        if (count < 0 || extraSeriesCount < 0) {
            throw new IOException("Invalid sample series size: " + count + ", " + extraSeriesCount);
        }
        int[] values = new int[0];
        int size = 0;
        for (int i = 0; i < count; i++) {
            // The time arrives as a long, is divided by 10000 and is narrowed to int; for example,
            // 123456789 becomes 12345.
            values = append(values, size++, (int) (r.readLong() / 10000));
            // Twelve fixed columns follow in the order unpacked below, counts through peaks, so
            // each row is 13 plus extraSeriesCount ints; count 2 with one extra series gives 28
            // values.
            for (int c = 0; c < 12; c++) {
                values = append(values, size++, r.readInt());
            }
            for (int j = 0; j < extraSeriesCount; j++) {
                values = append(values, size++, r.readInt());
            }
        }
        // extraSeries is assigned only when there is at least one extra series.
        if (extraSeriesCount > 0) {
            extraSeries = new ArrayList<int[]>(extraSeriesCount);
            for (int i = 0; i < extraSeriesCount; i++) {
                extraSeries.add(new int[count]);
            }
        }
        times = new int[count];
        counts = new int[count];
        minValues = new int[count];
        maxValues = new int[count];
        sums = new int[count];
        averages = new int[count];
        totals = new int[count];
        minimums = new int[count];
        maximums = new int[count];
        medians = new int[count];
        deviations = new int[count];
        pauses = new int[count];
        peaks = new int[count];
        // index walks the flat buffer in the same order it was filled, consuming 13 plus
        // extraSeriesCount ints per row.
        int index = 0;
        for (int i = 0; i < count; i++) {
            times[i] = values[index++];
            counts[i] = values[index++];
            minValues[i] = values[index++];
            maxValues[i] = values[index++];
            sums[i] = values[index++];
            averages[i] = values[index++];
            totals[i] = values[index++];
            minimums[i] = values[index++];
            maximums[i] = values[index++];
            medians[i] = values[index++];
            deviations[i] = values[index++];
            pauses[i] = values[index++];
            peaks[i] = values[index++];
            for (int j = 0; j < extraSeriesCount; j++) {
                extraSeries.get(j)[i] = values[index++];
            }
        }

        // The bookmark list follows the rows in the stream.
        additionalInfo = readAdditionalInfo(r);
    }

    /**
     * Grows the array when size reaches its length: the new length is double the size, at least
     * 16, and capped at Integer.MAX_VALUE - 8, computed in long so it cannot overflow. Lengths go
     * 0, 16, 32, 64. It returns the possibly new array, so callers must reassign the result.
     */
    private static int[] append(int[] values, int size, int value) throws IOException {
        if (size == values.length) {
            if (size >= Integer.MAX_VALUE - 8) {
                throw new IOException("Sample series too large");
            }
            int newLength = (int) Math.min(Integer.MAX_VALUE - 8L, Math.max(16L, 2L * size));
            values = Arrays.copyOf(values, newLength);
        }
        values[size] = value;
        return values;
    }

    /**
     * Reads a count-prefixed list of Bookmark records. A negative count throws IOException and
     * zero yields an empty array. The list grows as records arrive instead of being presized from
     * the count.
     */
    public static Bookmark[] readAdditionalInfo(PacketReader r) throws IOException {
        int maxCount = r.readInt();
        if (maxCount < 0) {
            throw new IOException("Invalid bookmark count: " + maxCount);
        }
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        for (int i = 0; i < maxCount; i++) {
            Bookmark bookmark = new Bookmark();
            bookmark.readFrom(r);
            bookmarks.add(bookmark);
        }
        return bookmarks.toArray(new Bookmark[bookmarks.size()]);
    }


    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    /**
     * One provider description read in order: a type id mapped through TelemetryType.fromId, a UTF
     * name and a long maximum value. Writing is unsupported.
     */
    public static class AdditionalTelemetryInfo implements Payload {
        private TelemetryType type;
        private String name;
        private long maxValue;

        public TelemetryType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public long getMaxValue() {
            return maxValue;
        }

        public void readFrom(PacketReader r) throws IOException {
            type = TelemetryType.fromId(r.readInt());
            name = r.readUTF();
            maxValue = r.readLong();
        }

        public void writeTo(PacketWriter w) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "AdditionalTelemetryInfo: " + type + ": " + name + ": maxvalue: " + maxValue;
        }
    }
}
