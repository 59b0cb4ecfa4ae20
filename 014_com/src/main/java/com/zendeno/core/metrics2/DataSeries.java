package com.zendeno.core.metrics2;

import com.zendeno.core.util.collections.IntCollector;
import com.zendeno.core.util.collections2.lists.ArrayIntSequence;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.core.util.collections2.lists.ValueCollector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Data structure for recording time series data.
 */
public abstract class DataSeries
{
    /**
     * Converts seconds to millisecond indices in addSecondSample.
     */
    public static final int MILLIS_PER_SECOND = 1000;

    /**
     * Searches sorted ascending indices 0..highIdx inclusive. A miss returns -(insertion point +
     * 1); for [10, 20, 30], key 25 and highIdx 2, that is -3.
     */
    public static int binarySearch(NodeAnnotation sorted, int key, int highIdx)
    {
        int low = 0;
        int high = highIdx;
        while (low <= high)
        {
            int mid = (low + high) / 2;
            int midVal = sorted.get(mid);

            if (midVal < key) low = mid+1; else
            if (midVal > key) high = mid-1;
            else
                return mid;
        }
        return -(low + 1);
    }

    /**
     * Buffer for the captured data.
     */
    public static class Buffer
    {
        /**
         * Values and indices are parallel; count is the number of samples held.
         */
        private final Collector values;
        private final NodeAnnotation indices;
        private int count;

        private Buffer(Collector values, NodeAnnotation indices, int count)
        {
            this.values = values;
            this.indices = indices;
            this.count = count;
        }

        public Collector getValues()
        {
            return values;
        }

        public NodeAnnotation getIndices()
        {
            return indices;
        }

        public int getCount()
        {
            return count;
        }

    }

    /**
     * Once an append would reach 8000 samples, neighbouring pairs are merged, roughly halving the
     * count.
     */
    private static final int MAX_SIZE = 8000;
    private static final int INITIAL_SIZE = 100;
    protected static final float GROWTH_FACTOR = 1.5f;
    private Buffer buffer;

    /**
     * Return false when createValues or createIndices need subclass fields, and call initBuffer
     * after setting them.
     */
    protected boolean shouldInitOnConstruct()
    {
        return true;
    }

    public DataSeries()
    {
        if (shouldInitOnConstruct()) initBuffer();
    }

    protected void initBuffer()
    {
        resetBuffer();
    }

    public Buffer getBuffer()
    {
        return buffer;
    }

    public void reset()
    {
        resetBuffer();
    }

    /**
     * @param value
     *            Value to be added.
     * @param second
     *            x coordinate of the new value.
     */
    public final void addSecondSample(long value, int second)
    {
        // Second 5 becomes index 5000. Seconds above 2147483 overflow int.
        addLongSample(value, second * MILLIS_PER_SECOND);
    }

    public void addByteSamples(byte[] values, int[] indexes, int indexesStartIndex)
    {
        long[] newValues = new long[values.length];
        for (int i=0; i<values.length; i++) newValues[i] = values[i];
        addLongSamplesFrom(newValues, indexes, indexesStartIndex);
    }

    public final void addSingleSample(int value, int index)
    {
        addIntSamples(new int[] {value}, new int[] {index});
    }

    public final void addIntSamples(int[] values, int[] indexes)
    {
        addIntSamplesAt(values, indexes, 0);
    }

    public final void addIntSamplesFrom(int[] values, int[] indexes, int indexesStartIndex)
    {
        addIntSampleRange(values, indexes, 0, indexesStartIndex);
    }

    /**
     * Add arrays of values and indexes.
     *
     * @param values
     *            Array of values to be added.
     * @param indexes
     *            Array with time information.
     * @param valuesOffset
     *            Start index from which elements should be added.
     */
    public final void addIntSamplesAt(int[] values, int[] indexes, int valuesOffset)
    {
        addIntSampleRange(values, indexes, valuesOffset, 0);
    }

    /**
     * add values
     * @param vs array of values
     * @param is array of indexes
     * @param valuesOffset start offset
     * @param count additional offset into the array of indexes
     */
    public synchronized void addIntSampleRange(int[] vs, int[] is, int valuesOffset, int count)
    {
        // Null checks.
        if ((vs == null) || (is == null)) return;

        // Adds vs[valuesOffset..] paired with is[valuesOffset + count..]. With 5 values, offset 2
        // and count 1, values 2..4 get indices 3..5.
        appendRange(new IntCollector(vs), new ArrayIntSequence(is), valuesOffset, count);
    }


    public final void addLongSample(long value, int index)
    {
        addLongSamples(new long[] {value}, new int[] {index});
    }

    public final void addLongSamples(long[] values, int[] indexes)
    {
        addLongSamplesFrom(values, indexes, 0);
    }

    public final void addLongSamplesFrom(long[] values, int[] indexes, int indexesStartIndex)
    {
        addLongSampleRange(values, indexes, indexesStartIndex, 0);
    }

    public synchronized void addLongSampleRange(long[] vs, int[] is, int valuesOffset, int count)
    {
        // Null checks.
        if ((vs == null) || (is == null)) return;

        appendRange(new ValueCollector(vs), new ArrayIntSequence(is), valuesOffset, count);
    }




    public synchronized void appendRange(Collector vs, NodeAnnotation is, int valuesOffset, int count)
    {
        int len = vs.size()-valuesOffset;
        // Merging runs before the new samples are added, so only existing samples are averaged.
        growBuffer(len);

        final Collector tvs = buffer.values;
        final NodeAnnotation tis = buffer.indices;
        for (int i=0; i<len; i++) {
            tvs.add( vs.get(valuesOffset+i) );
            tis.add( is.get(valuesOffset+count+i) );
        }

        buffer.count += len;
    }


    public void write(DataOutput dos) throws IOException
    {
        final Buffer buffer = this.buffer;
        final int count = buffer.getCount();
        dos.writeInt(count);
        final NodeAnnotation is = buffer.getIndices();
        final Collector vs = buffer.getValues();
        final boolean isT = vs instanceof IntCollector;
        for (int i = 0; i < count; i++)
        {
            // Indices are scaled by 10000 into longs. Values take 4 bytes for an IntCollector and
            // 8 otherwise, and read must build the same collector type.
            dos.writeLong(is.get(i) * 10000L);
            if (isT) dos.writeInt((int) vs.get(i)); else dos.writeLong(vs.get(i));
        }
    }

    public boolean read( DataInput dis, int version ) throws IOException {

        // Number of entries.
        final int len = dis.readInt();
        // A negative count is rejected. Capacity is capped at MAX_SIZE so a large count does not
        // preallocate past 8000; the collectors grow if needed.
        if (len < 0) throw new IOException("Invalid sample count: " + len);
        final int capacity = Math.min(len, MAX_SIZE);
        NodeAnnotation tis = createIndices(capacity);
        Collector tvs = createValues(capacity);
        final boolean isT = tvs instanceof IntCollector;
        long prevValue = 0, v;
        for (int i=0; i<len; i++) {
            int index = (int) (dis.readLong() / 10000L);
            if (isT) v = dis.readInt(); else v = dis.readLong();

            // The first sample, and any sample after a kept zero, bypass acceptSample.
            if (prevValue == 0 || acceptSample(v, prevValue, index)) {
                tis.add(index);
                tvs.add(v);

                prevValue = v;
            }
        }
        // The count is the number kept, which can be below len. The buffer is not merged here even
        // above MAX_SIZE.
        buffer = new Buffer(tvs, tis, tis.size());

        return false;
    }

    /**
     * Decides whether a sample read from a stream is kept.
     *
     * @param newValue the value of the sample
     * @param prevValue the value of the last kept sample
     * @param prevIndex the index of the sample
     * @return true if the sample is kept
     */
    protected boolean acceptSample(long newValue, long prevValue, int prevIndex)
    {
        // By default every sample is kept.
        return true;
    }

    protected Collector createValues(int len)
    {
        return new IntCollector(len, GROWTH_FACTOR);
    }

    protected ArrayIntSequence createIndices(int len)
    {
        return new ArrayIntSequence(len, GROWTH_FACTOR);
    }





    /**
     * Compute the value for reduced sample index i.
     *
     * @param i the index of the first sample of the pair.
     * @param values
     *            Values to be used for interpolation.
     * @param indices
     *            Indices of the values.
     * @return the value of the reduced sample
     */
    protected abstract long computeValue( int i, Collector values, NodeAnnotation indices );

    private void resetBuffer()
    {
        buffer = new Buffer(createValues(INITIAL_SIZE), createIndices(INITIAL_SIZE), 0);
    }

    private void growBuffer(final int len)
    {
        // Nothing to do while the buffer has room
        if (buffer.count + len < MAX_SIZE) return;

        // Merge pairs of samples.
        final Collector oldValues = buffer.values;
        final NodeAnnotation oldIndices = buffer.indices;

        // Allocate arrays.
        final Collector newValues = createValues(buffer.values.size());
        final NodeAnnotation newIndices = createIndices(buffer.values.size());

        // Average values.
        int newIndex = 0;
        // Pairs (0,1), (2,3) and so on keep the first index of each pair. With 7 samples, 3 pairs
        // are merged and sample 6 is copied as is, giving 4.
        for (int oldIndex = 0; oldIndex<buffer.count-1; oldIndex+=2) {
            newIndices.add(oldIndices.get(oldIndex));
            newValues.add( computeValue(oldIndex, oldValues, oldIndices) );
            newIndex++;
        }

        if (buffer.count % 2 == 1) {
            // Append last value
            newIndices.add(oldIndices.get(buffer.count-1));
            newValues.add( oldValues.get(buffer.count-1) );
            newIndex++;
        }

        // Old arrays can be replaced with new ones.
        buffer = new Buffer(newValues, newIndices, newIndex);
    }

    /**
     * Long.MIN_VALUE counts as missing, so the other value of the pair is returned unchanged.
     */
    protected long averageAt( int i, Collector values )
    {
        long v1 = values.get(i),
             v2 = values.get(i+1);

        if (v1==Long.MIN_VALUE) return v2;
        if (v2==Long.MIN_VALUE) return v1;
        return (v1 + v2) / 2;
    }

    /**
     * Takes over the buffer of the given DataSeries.
     *
     * @param other The DataSeries to be copied from.
     */
    public void copyFrom( DataSeries other )
    {
        // The Buffer instance is shared, so appends to either series change both until one of them
        // replaces its buffer.
        buffer = other.buffer;
    }
}
