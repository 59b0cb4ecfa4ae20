/*
 * Reads a periodic status message in three parts. First come telemetry descriptions, which are
 * handed to the shared SnapshotReader. Next is a table of samples with thirteen fixed int columns
 * and one extra column per probe. Bookmarks come last. Columns grow while rows are read and are
 * trimmed to the sample count at the end. readBookmarks is also used by ThreadInfoResponse.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.SnapshotReader;
import com.zendeno.core.model.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * set of Information that got queried from the agent.
 */
public class SessionStatusMessage extends ProfilingData {

    /**
     * Each array holds one value per sample, all indexed alike, and read trims every one to
     * the sample count.
     */
    private int[] timestamps;
    private int[] threadIds;
    private int[] threadStates;
    private int[] cpuTimes;
    private int[] userTimes;
    private int[] allocatedBytes;
    private int[] liveThreads;
    private int[] monitorCounts;
    private int[] waitCounts;
    private int[] gcCounts;
    private int[] classCounts;
    private int[] objectCounts;
    private int[] safepointCounts;
    /**
     * Holds one int array per probe column, each with sample-count length. Stays null when
     * probeCount is zero or less.
     */
    private List extraValues;
    private Bookmark[] probeData;
    /**
     * Telemetry descriptions are stored on this reader rather than on the message, and
     * getSessionUnits reads them back from it.
     */
    private final SnapshotReader session;


    public SessionStatusMessage(SnapshotReader session) {
		this.session = session;
    }


	public int[] getTimestamps() {
        return timestamps;
    }


    public int[] getThreadIds() {
        return threadIds;
    }


    public int[] getThreadStates() {
        return threadStates;
    }


    public int[] getCpuTimes() {
        return cpuTimes;
    }

    public int[] getUserTimes() {
        return userTimes;
    }


    public int[] getAllocatedBytes() {
        return allocatedBytes;
    }


    public int[] getLiveThreads() {
        return liveThreads;
    }


    public int[] getWaitCounts() {
        return waitCounts;
    }


    public int[] getMonitorCounts() {
        return monitorCounts;
    }


    public int[] getGcCounts() {
        return gcCounts;
    }


    public int[] getClassCounts() {
        return classCounts;
    }


    public int[] getObjectCounts() {
        return objectCounts;
    }


    public int[] getSafepointCounts() {
        return safepointCounts;
    }


    public Bookmark[] getProbeData() {
        return probeData;
    }


    public List getExtraValues() {
        return extraValues;
    }


    /**
     * Returns whatever the SnapshotReader holds, which may come from an earlier message, because
     * read only replaces it when telemetryCount is positive.
     */
    public List getSessionUnits() {
        return session.getPendingPayloads();
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);

        int telemetryCount = reader.readInt();
        // A count of zero or less leaves the reader's pending payloads untouched.
        if (telemetryCount > 0) {
            List<TelemetryInfo> units = new ArrayList<TelemetryInfo>();
            for (int i = 0; i < telemetryCount; i++) {
                TelemetryInfo unit = new TelemetryInfo();
                unit.read(reader, serialVersionId);
                units.add(unit);
            }

            session.setPendingPayloads(units);
        }

        int count = reader.readInt();
        if (count < 0) {
            throw new IOException("invalid sample count: " + count);
        }
        // Not checked for sign. A negative value acts like zero: no extra columns are read and
        // extraValues stays null.
        int probeCount = reader.readInt();

        // Index 0 holds timestamps and indexes 1 to 12 hold the other fixed columns, in the order
        // they are assigned below. Each row is read as one long, then twelve ints, then probeCount
        // ints.
        int[][] columns = new int[13][0];
        List<int[]> extraColumns = new ArrayList<int[]>();
        for (int i = 0; i < count; i++) {
            columns[0] = ensureCapacity(columns[0], i);
            // Divided by 10000 and narrowed to int, so 1,234,567,890,000 becomes 123,456,789.
            // Quotients beyond the int range wrap.
            columns[0][i] = (int) (reader.readLong() / 10000L);
            for (int c = 1; c < columns.length; c++) {
                columns[c] = ensureCapacity(columns[c], i);
                columns[c][i] = reader.readInt();
            }
            for (int j = 0; j < probeCount; j++) {
                // Extra columns are created lazily during the first row, so with no samples the
                // list stays empty.
                if (j == extraColumns.size()) {
                    extraColumns.add(new int[0]);
                }
                int[] values = ensureCapacity(extraColumns.get(j), i);
                values[i] = reader.readInt();
                extraColumns.set(j, values);
            }
        }

        timestamps = Arrays.copyOf(columns[0], count);
        threadIds = Arrays.copyOf(columns[1], count);
        threadStates = Arrays.copyOf(columns[2], count);
        cpuTimes = Arrays.copyOf(columns[3], count);
        userTimes = Arrays.copyOf(columns[4], count);
        allocatedBytes = Arrays.copyOf(columns[5], count);
        liveThreads = Arrays.copyOf(columns[6], count);
        monitorCounts = Arrays.copyOf(columns[7], count);
        waitCounts = Arrays.copyOf(columns[8], count);
        gcCounts = Arrays.copyOf(columns[9], count);
        classCounts = Arrays.copyOf(columns[10], count);
        objectCounts = Arrays.copyOf(columns[11], count);
        safepointCounts = Arrays.copyOf(columns[12], count);

        if (probeCount > 0) {
            extraValues = new ArrayList();
            for (int j = 0; j < probeCount; j++) {
                // With no samples extraColumns is empty, so each probe gets the zero-length array
                // from new int[count].
                extraValues.add(j < extraColumns.size() ? Arrays.copyOf(extraColumns.get(j), count) : new int[count]);
            }
        }
        // Bookmarks follow the sample table in the stream.
        probeData = readBookmarks(reader, serialVersionId);

    }


    /**
     * Grows by doubling once index reaches the end. For example, length 4 with index 4 gives
     * length 8, and index 0 on an empty array gives length 1.
     */
    private static int[] ensureCapacity(int[] values, int index) {
        if (index < values.length) {
            return values;
        }
        return Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
    }


    /**
     * Reads an int count and then that many Bookmark entries. A negative count throws IOException,
     * and zero gives an empty array.
     */
    public static Bookmark[] readBookmarks(DataReader reader, int serialVersionId) throws IOException {
        int bookmarkCount = reader.readInt();
        if (bookmarkCount < 0) {
            throw new IOException("invalid bookmark count: " + bookmarkCount);
        }
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        for (int j = 0; j < bookmarkCount; j++) {
            Bookmark bookmark = new Bookmark();
            bookmark.read(reader, serialVersionId);
            bookmarks.add(bookmark);
        }
        return bookmarks.toArray(new Bookmark[bookmarks.size()]);
    }


    @Override
    public boolean isBlocking() {
        return false;
    }


    @Override
    public boolean isCacheable() {
        return false;
    }
}
