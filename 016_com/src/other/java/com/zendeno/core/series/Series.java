/*
 * Holds a series of long values with int times in parallel growable buffers and keeps its size
 * bounded by thinning. Every add overload leads to add(ValueSeries, LongValues, int, int), which
 * calls compact and then appends. compact replaces the buffers with per-window results from the
 * subclass's aggregate once the count would reach 8000. writeTo and readFrom store a count
 * followed by scaled time and value pairs, and readFrom lets a subclass drop samples through
 * acceptSample.
 */
package com.zendeno.core.series;

import com.zendeno.core.util.packed.PackedValues;
import com.zendeno.core.util.collection.primitive.IntValues;
import com.zendeno.core.util.collection.primitive.LongArray;
import com.zendeno.core.util.collection.primitive.LongValues;
import com.zendeno.core.util.collection.primitive.ValueSeries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Series {

    public static final int DEFAULT_INTERVAL = 1000;
    private static final int MAX_BUFFER_SIZE = 8000;
    private static final int INITIAL_CAPACITY = 100;

    protected static final float GROWTH_FACTOR = 1.5f;

    private Buffers data;

    /**
     * Binary search over indices 0 to maxIndex inclusive on ascending times, returning the match
     * or -(insertion point + 1). For times 10, 20, 30, time 25 and maxIndex 2: mid 1 moves min to
     * 2, mid 2 moves max to 1, and the result is -3.
     */
    public static int indexOfTime(LongValues times, int time, int maxIndex) {
        int min = 0;
        int max = maxIndex;
        while (min <= max) {
            int mid = (min + max) / 2;
            int midTime = times.get(mid);
            if (midTime < time)
                min = mid + 1;
            else if (midTime > time)
                max = mid - 1;
            else
                return mid;
        }
        return -(min + 1);
    }

    public Series() {
        // A subclass can return false from shouldInitialize to leave data null until readFrom or
        // copyFrom sets it.
        if (shouldInitialize())
            initialize();
    }

    protected boolean shouldInitialize() {
        return true;
    }

    protected void initialize() {
        reset();
    }

    public Buffers getData() {
        return data;
    }

    public void clear() {
        reset();
    }

    public final void addSeconds(long value, int seconds) {
        // Converts seconds to units of DEFAULT_INTERVAL in int arithmetic, so a value of seconds
        // above 2,147,483 wraps.
        addSample(value, seconds * DEFAULT_INTERVAL);
    }

    public void add(byte[] values, int[] times, int valOffset) {
        long[] lvalues = new long[values.length];
        for (int i = 0; i < values.length; i++)
            lvalues[i] = values[i];
        add(lvalues, times, valOffset);
    }

    public final void add(int value, int time) {
        add(new int[] { value }, new int[] { time });
    }

    public final void add(int[] values, int[] times) {
        addFrom(values, times, 0);
    }

    public final void add(int[] values, int[] times, int timeOffset) {
        add(values, times, 0, timeOffset);
    }

    public final void addFrom(int[] values, int[] times, int valOffset) {
        add(values, times, valOffset, 0);
    }

    public synchronized void add(int[] values, int[] times, int valOffset, int timeOffset) {
        // Null arrays are ignored instead of rejected.
        if (values == null || times == null)
            return;
        add(new PackedValues(values), new IntValues(times), valOffset, timeOffset);
    }

    public final void addSample(long value, int time) {
        add(new long[] { value }, new int[] { time });
    }

    public final void add(long[] values, int[] times) {
        add(values, times, 0);
    }

    public final void add(long[] values, int[] times, int valOffset) {
        add(values, times, valOffset, 0);
    }

    public synchronized void add(long[] values, int[] times, int valOffset, int timeOffset) {
        if (values == null || times == null)
            return;
        add(new LongArray(values), new IntValues(times), valOffset, timeOffset);
    }

    public synchronized void add(ValueSeries values, LongValues times, int valOffset, int timeOffset) {
        // valOffset skips leading values, and timeOffset shifts the time index further. With 5
        // values, valOffset 2 and timeOffset 1, values 2 to 4 are paired with times 3 to 5.
        final int count = values.size() - valOffset;
        // Compaction runs before appending, so the new samples are never thinned in the same call.
        compact(count);
        ValueSeries myValues = data.values;
        LongValues myTimes = data.times;
        for (int i = 0; i < count; i++) {
            myValues.add(values.get(valOffset + i));
            myTimes.add(times.get(valOffset + timeOffset + i));
        }
        // count is kept apart from the buffers and bounds what writeTo and compact read.
        data.count += count;
    }

    public void writeTo(DataOutput out) throws IOException {
        Buffers data = this.data;
        int count = data.getCount();
        out.writeInt(count);
        LongValues times = data.getTimes();
        ValueSeries values = data.getValues();
        boolean packed = values instanceof PackedValues;
        for (int i = 0; i < count; i++) {
            // Times are written multiplied by 10000 and readFrom divides by 10000, so a time of 5
            // is stored as 50000.
            out.writeLong(times.get(i) * 10000L);
            // The value width follows the buffer type, so a reader must create the same kind of
            // values buffer.
            if (packed)
                out.writeInt((int) values.get(i));
            else
                out.writeLong(values.get(i));
        }
    }

    public boolean readFrom(DataInput in, int length) throws IOException {
        int count = in.readInt();
        LongValues times = createTimes(count);
        ValueSeries values = createValues(count);
        boolean packed = values instanceof PackedValues;
        long lastVal = 0;
        for (int i = 0; i < count; i++) {
            int time = (int) (in.readLong() / 10000);
            long value;
            if (packed)
                value = in.readInt();
            else
                value = in.readLong();
            // The first sample is always kept, as is any sample that follows a kept zero value;
            // otherwise acceptSample decides.
            if (lastVal == 0 || acceptSample(value, lastVal, time)) {
                times.add(time);
                values.add(value);
                lastVal = value;
            }
        }
        // The count comes from the kept times, which can be fewer than the stored count.
        data = new Buffers(values, times, times.size());
        return false;
    }

    protected boolean acceptSample(long value, long lastVal, int time) {
        return true;
    }

    protected ValueSeries createValues(int size) {
        return new PackedValues(size, GROWTH_FACTOR);
    }

    protected IntValues createTimes(int size) {
        return new IntValues(size, GROWTH_FACTOR);
    }

    protected abstract int getMaxPoints();

    protected abstract void aggregate(int index, ValueSeries values, LongValues times, long[] result);

    private void reset() {
        data = new Buffers(createValues(INITIAL_CAPACITY), createTimes(INITIAL_CAPACITY), 0);
    }

    // thins out the buffers once adding the samples would reach MAX_BUFFER_SIZE
    private void compact(int sampleCount) {
        // Returns early unless the total would reach 8000: 7990 stored plus 20 new gives 8010 and
        // compacts, while 7990 plus 9 does not.
        if (sampleCount == 0 || data.count + sampleCount < MAX_BUFFER_SIZE)
            return;

        ValueSeries values = data.values;
        LongValues times = data.times;
        ValueSeries newValues = createValues(data.values.size());
        LongValues newTimes = createTimes(data.values.size());
        int maxPoints = getMaxPoints();
        // aggregate gets room for half a window, so each window of maxPoints samples shrinks to at
        // most maxPoints / 2 values.
        long[] result = new long[maxPoints / 2];
        int newSize = 0;
        // Only full windows are aggregated. With count 7990 and maxPoints 100, windows start at 0
        // through 7800, and samples 7900 to 7989 are not carried into the new buffers.
        for (int index = 0; index <= data.count - maxPoints; index += maxPoints) {
            aggregate(index, values, times, result);
            int time = times.get(index);
            for (int i = 0; i < result.length; i++) {
                long value = result[i];
                // Slot 0 is always kept, and later slots that hold Long.MIN_VALUE count as empty.
                // Every kept value takes the window's first time.
                if (i == 0 || value != Long.MIN_VALUE) {
                    newTimes.add(time);
                    newValues.add(value);
                    newSize++;
                }
            }
        }
        // When the count is odd, the last sample is appended unchanged.
        if (data.count % 2 == 1) {
            newTimes.add(times.get(data.count - 1));
            newValues.add(values.get(data.count - 1));
            newSize++;
        }
        data = new Buffers(newValues, newTimes, newSize);
    }

    public void copyFrom(Series series) {
        // Shares the other series' Buffers object, so adds through either series change the same
        // buffers until one of them replaces its data.
        this.data = series.data;
    }

    /**
     * Parallel value and time buffers, where count is the number of samples in use and is advanced
     * by Series.add.
     */
    public static class Buffers {
        private final ValueSeries values;
        private final LongValues times;
        private int count;

        private Buffers(ValueSeries values, LongValues times, int count) {
            this.values = values;
            this.times = times;
            this.count = count;
        }

        public ValueSeries getValues() {
            return values;
        }

        public LongValues getTimes() {
            return times;
        }

        public int getCount() {
            return count;
        }
    }
}
