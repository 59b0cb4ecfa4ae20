package com.zendeno.core.model;

import com.zendeno.agent.probe.structures.CounterBase;
import com.zendeno.agent.util.data.vector.ByteVector;
import com.zendeno.agent.util.data.vector.IntVector;

public class SampleCounter extends CounterBase implements CounterSource {
    private int offset;
    private int value;
    private Long cachedTotal;

    public SampleCounter(int offset) {
        this.offset = offset;
    }

    /**
     * Computed once and then cached. Later changes to the count are not reflected.
     */
    @Override
    public Long getTotal() {
        if (cachedTotal == null)
            cachedTotal = (long) getTotalCount();
        return cachedTotal;
    }

    @Override
    public String describe() {
        return getSource() != null ? getSource().toString() : "<null>";
    }

    /**
     * Bounds are scaled down by 10000. Example: a low bound of 25000 gives 2.
     */
    @Override
    public int getLow() {
        return (int) (getLowBound() / 10000);
    }

    @Override
    public int getHigh() {
        return (int) (getHighBound() / 10000);
    }

    /**
     * A non-zero high value takes precedence over the value set explicitly.
     */
    @Override
    public int getResolvedValue() {
        int high = getHigh();
        if (high != 0)
            return high;
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Positions are returned with the offset added and then released. A second call finds no
     * positions.
     */
    @Override
    public int[] collectOffsetCounts() {
        IntVector intVector = getPositions();
        int[] result = intVector.toArray();
        for (int i = 0; i < result.length; i++) {
            result[i] += offset;
        }

        setPositions((IntVector) null);

        return result;
    }

    @Override
    public byte[] collectBytes() {
        ByteVector byteVector = getMarkers();
        byte[] data = byteVector.toArray();

        setMarkers((ByteVector) null);

        return data;
    }

    /**
     * Moves the first recorded position back to the larger of the low value and the given bound
     * if it lies beyond it.
     */
    public void clampTo(int maxNodeValue) {
        IntVector positionsVector = getPositions();
        if (positionsVector.size() > 0) {
            int firstOffset = positionsVector.get(0);
            // The comparison and stored value are relative to the offset. Example: low 5, bound 8,
            // offset 2, first position 9 becomes 6, and its marker is set to 3.
            if (Math.max(getLow(), maxNodeValue) - offset < firstOffset) {
                ByteVector markers = getMarkers();
                markers.set(0, (byte) 3);
                positionsVector.set(0, Math.max(getLow(), maxNodeValue) - offset);
            }
        }
    }
}
