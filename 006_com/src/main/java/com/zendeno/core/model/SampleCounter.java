/*
 * Counter that exposes recorded state samples and markers after converting them to absolute
 * values. The record id is taken from getId on first use and cached from then on. Start and end
 * times are divided by 10000 and truncated to int. The two getters that hand out samples and
 * states clear the inherited lists after copying them.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.structures.ControlObject;
import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

public class SampleCounter extends ControlObject implements CounterSource {
    private int offset;
    private int value;
    private Long cachedTotal;

    public SampleCounter(int offset) {
        this.offset = offset;
    }

    @Override
    public Long getRecordId() {
        if (cachedTotal == null)
            cachedTotal = (long) getId();
        return cachedTotal;
    }

    @Override
    public String getName() {
        return getDescriptor() != null ? getDescriptor().toString() : "<null>";
    }

    @Override
    public int getStartMillis() {
        return (int) (getStartTime() / 10000);
    }

    @Override
    public int getEndMillis() {
        return (int) (getEndTime() / 10000);
    }

    /**
     * Returns the end value when it is non-zero, and the value set through setValue otherwise.
     */
    @Override
    public int getLastMillis() {
        int high = getEndMillis();
        if (high != 0)
            return high;
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int[] getStateSamples() {
        // Adds offset to every stored position. For example, an offset of 100 turns [5, 20] into
        // [105, 120].
        IntArrayList intVector = getStateTime();
        int[] result = intVector.toIntArray();
        for (int i = 0; i < result.length; i++) {
            result[i] += offset;
        }

        stateTime = null;

        return result;
    }

    @Override
    public byte[] getStates() {
        ByteArrayList byteVector = getState();
        byte[] data = byteVector.toByteArray();

        state = null;

        return data;
    }

    /**
     * Moves the first recorded position back to the larger of the low value and the given bound
     * if it lies beyond it.
     */
    public void clampTo(int maxNodeValue) {
        IntArrayList positionsVector = getStateTime();
        if (positionsVector.size() > 0) {
            int firstOffset = positionsVector.getInt(0);
            if (Math.max(getStartMillis(), maxNodeValue) - offset < firstOffset) {
                ByteArrayList markers = getState();
                markers.set(0, (byte) 3);
                positionsVector.set(0, Math.max(getStartMillis(), maxNodeValue) - offset);
            }
        }
    }
}
