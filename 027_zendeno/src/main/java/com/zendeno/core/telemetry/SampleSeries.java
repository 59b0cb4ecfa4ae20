/*
 * Keeps a time series of int samples in parallel value and time arrays held by a SampleBuffer,
 * whose arrays may be longer than its used size. Appends grow the arrays up to 8000 slots; past
 * that, compact halves the stored samples through the subclass's mergePoint, and the arrays grow
 * beyond the limit only if room is still short. writeData and readData carry the used samples
 * through a stream, with times scaled by 10000 and reading filtered by acceptSample.
 */
package com.zendeno.core.telemetry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public abstract class SampleSeries {

    public static final int MILLIS_PER_SECOND = 1000;
    private static final int MAX_CAPACITY = 8000;
    private static final int INITIAL_CAPACITY = 100;
    private static final float GROWTH_FACTOR = 1.5F;
    private SampleBuffer buffer;

    /**
     * Searches key from index 0 up to toIndex inclusive for the value fromIndex, returning its
     * index or -(insertion point + 1); e.g. key {0, 10, 20}, toIndex 2, fromIndex 15 ends with low
     * 2, high 1 and returns -3.
     */
    public static int binarySearch(int key[], int fromIndex, int toIndex) {
        int low = 0;
        int high = toIndex;
        while (low <= high) {
            int mid = (low + high) / 2;
            int midVal = key[mid];
            if (midVal < fromIndex) {
                low = mid + 1;
            } else if (midVal > fromIndex) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    public SampleSeries() {
        allocate();
    }

    public SampleBuffer getBuffer() {
        return buffer;
    }

    public void clear() {
        allocate();
    }

    /**
     * Multiplies by 1000 for addSample, so 3 becomes 3000.
     */
    public void addSampleSeconds(int value, int seconds) {
        addSample(value, seconds * 1000);
    }

    public void addSample(int value, int time) {
        add(new int[]{
            value
        }, new int[]{
            time
        });
    }

    public synchronized void add(int[] values, int[] times) {
        appendSamples(values, times, 0);
    }

    /**
     * Appends the entries of values and times from offset onward, and values needs at least as
     * many entries past offset as times has. The steps run in order: grow within 8000, compact if
     * still short, then grow past the limit, so the copies below always fit.
     */
    public synchronized void appendSamples(int[] values, int[] times, int offset) {
        int samplesCount = times.length - offset;
        ensureCapacity(samplesCount, false);
        compact(samplesCount);
        ensureCapacity(samplesCount, true);
        System.arraycopy(values, offset, SampleBuffer.valuesOf(buffer), SampleBuffer.sizeOf(buffer), samplesCount);
        System.arraycopy(times, offset, SampleBuffer.timesOf(buffer), SampleBuffer.sizeOf(buffer), samplesCount);
        SampleBuffer.growSize(buffer, samplesCount);
    }

    public void writeData(DataOutput out) throws IOException {
        SampleBuffer buffer = this.buffer;
        int size = buffer.getSize();
        out.writeInt(size);
        int[] times = buffer.getTimes();
        int[] values = buffer.getValues();
        for (int i = 0; i < size; i++) {
            // Times go out as longs multiplied by 10000; readData divides by the same factor.
            out.writeLong(times[i] * 10000L);
            out.writeInt(values[i]);
        }
    }

    public boolean readData(DataInput in, int version) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid sample count: " + count);
        }
        // Starts at no more than 100 slots instead of trusting count, then grows by 1.5 (at least
        // one slot, never above count) as samples arrive; count 1000 gives 100, 150, 225 and so
        // on.
        int capacity = Math.min(count, INITIAL_CAPACITY);
        int[] v = new int[capacity];
        int[] t = new int[capacity];
        int idx = 0;
        int lastValue = 0;
        for (int i = 0; i < count; i++) {
            int time = (int) (in.readLong() / 10000L);
            int value = in.readInt();
            // The first sample, and any sample after a kept value of 0, bypass acceptSample; the
            // rest are kept only if it agrees.
            if (lastValue == 0 || acceptSample(value, lastValue, time)) {
                if (idx == t.length) {
                    int newLength = (int) Math.min((long) count, Math.max(t.length + 1L, (long) (t.length * GROWTH_FACTOR)));
                    t = Arrays.copyOf(t, newLength);
                    v = Arrays.copyOf(v, newLength);
                }
                t[idx] = time;
                v[idx] = value;
                idx++;
                lastValue = v[idx - 1];
            }
        }

        buffer = new SampleBuffer(v, t, idx);
        return false;
    }

    protected boolean acceptSample(int value, int lastValue, int time) {
        return true;
    }

    protected abstract int mergePoint(int i, int values[], int times[]);

    private void allocate() {
        buffer = new SampleBuffer(new int[INITIAL_CAPACITY], new int[INITIAL_CAPACITY], 0);
    }

    /**
     * Grows only when free slots fall short of incrementSize. Without exceedMax the new length
     * stays within 8000 and may still be too small; with it the length is at least size plus
     * incrementSize. Example: length 100, size 90, increment 20 gives 150.
     */
    private void ensureCapacity(int incrementSize, boolean exceedMax) {
        if (SampleBuffer.timesOf(buffer).length - SampleBuffer.sizeOf(buffer) < incrementSize && (exceedMax || SampleBuffer.timesOf(buffer).length + incrementSize <= MAX_CAPACITY)) {
            int[] oldValues = SampleBuffer.valuesOf(buffer);
            int[] oldTimes = SampleBuffer.timesOf(buffer);
            int newSize = (int) Math.min(MAX_CAPACITY, oldValues.length * GROWTH_FACTOR);
            if (exceedMax) {
                newSize = Math.max(newSize, SampleBuffer.sizeOf(buffer) + incrementSize);
            }
            int[] newValues = new int[newSize];
            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
            int[] newTimes = new int[newSize];
            System.arraycopy(oldTimes, 0, newTimes, 0, oldTimes.length);
            buffer = new SampleBuffer(newValues, newTimes, SampleBuffer.sizeOf(buffer));
        }
    }

    /**
     * Runs only when room is short: each pair (i, i+1) becomes one sample keeping time i and the
     * value mergePoint picks, and an odd last sample is kept as is. Example: size 5 becomes 3,
     * from pairs 0-1 and 2-3 plus sample 4. Array length is unchanged, so room may still be short
     * afterwards.
     */
    private void compact(int incrementSize) {
        if (SampleBuffer.timesOf(buffer).length - SampleBuffer.sizeOf(buffer) >= incrementSize) {
            return;
        }
        int[] values = SampleBuffer.valuesOf(buffer);
        int[] times = SampleBuffer.timesOf(buffer);
        int newValues[] = new int[values.length];
        int newTimes[] = new int[values.length];
        int idx = 0;
        int i = 0;
        do {
            if (i >= SampleBuffer.sizeOf(buffer) - 1) {
                break;
            }
            newTimes[idx] = times[i];
            newValues[idx] = mergePoint(i, values, times);
            idx++;
            i += 2;
        } while (true);
        if (SampleBuffer.sizeOf(buffer) % 2 == 1) {
            newTimes[idx] = times[SampleBuffer.sizeOf(buffer) - 1];
            newValues[idx] = values[SampleBuffer.sizeOf(buffer) - 1];
            idx++;
        }
        buffer = new SampleBuffer(newValues, newTimes, idx);
    }

    /**
     * Takes the other series' SampleBuffer object itself, so appends that fit in place show in
     * both until either replaces its buffer.
     */
    public void copyFrom(SampleSeries s) {
        buffer = s.buffer;
    }

    public static class SampleBuffer {

        private final int values[];
        private final int times[];
        private int size;

        static int[] valuesOf(SampleBuffer buffer) {
            return buffer.values;
        }

        static int sizeOf(SampleBuffer buffer) {
            return buffer.size;
        }

        static int[] timesOf(SampleBuffer buffer) {
            return buffer.times;
        }

        static int growSize(SampleBuffer buffer, int inc) {
            return buffer.size += inc;
        }

        private SampleBuffer(int values[], int times[], int size) {
            this.values = values;
            this.times = times;
            this.size = size;
        }

        public int[] getValues() {
            return values;
        }

        public int[] getTimes() {
            return times;
        }

        public int getSize() {
            return size;
        }

        public int valueAt(int index) {
            return values[index];
        }
    }
}
