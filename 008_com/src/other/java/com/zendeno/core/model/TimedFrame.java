/*
 * Represents a thread sample frame that adapts the stored thread id, name and times to the sample
 * interface. It adds a fixed offset to the stored sample times and hands out the time and state
 * buffers once each, clearing them afterwards.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.structures.ControlObject;

public class TimedFrame extends ControlObject implements ThreadSample {
    private Long cachedId;
    private int offset;
    private int fallbackLine;

    public TimedFrame(int offset) {
        this.offset = offset;
    }

    @Override
    public Long getThreadId2() {
        // Boxes the raw thread id on the first call and returns the same Long on later calls.
        if (cachedId == null) {
            cachedId = (long) getRawThreadId();
        }
        return cachedId;
    }

    @Override
    public String getThreadName2() {
        return getThreadRecord() != null ? getThreadRecord().getText() : "<null>";
    }

    @Override
    public int getStartTimeMillis() {
        // Divides the stored start time by 10000 with truncation, so 123456 gives 12.
        return (int) (getStartTime() / 10000);
    }

    @Override
    public int getEndTimeMillis() {
        return (int) (getEndTime() / 10000);
    }

    @Override
    public int getDurationMillis() {
        int duration = getEndTimeMillis();
        if (duration != 0)
            return duration;
        else
            return fallbackLine;
    }

    @Override
    public void setFallbackLine(int lineNumber) {
        this.fallbackLine = lineNumber;
    }

    /*
     * sample times are stored relative to the offset; the buffer is released after this call
     */
    @Override
    public int[] getSamples() {
        int[] samples = sampleTimes.toIntArray();
        // With offset 500, stored times 0 and 20 come back as 500 and 520. A second call would
        // dereference the cleared field.
        for (int i = 0; i < samples.length; i++)
            samples[i] += offset;
        sampleTimes = null;
        return samples;
    }

    @Override
    public byte[] getStates() {
        // Like getSamples, this clears its buffer, so it is meant to be called only once.
        byte[] states = sampleStates.toByteArray();
        sampleStates = null;
        return states;
    }

    /*
     * overwrites the first state and moves the first time to at least the start time
     */
    public void adjustTiming(int offsetLimit) {
        getStateBuffer().set(0, (byte) 3);
        // Sets the first time to the larger of the start value and offsetLimit, stored minus
        // offset so that getSamples adds the offset back. For example, start 40, limit 50 and
        // offset 10 store 40.
        getTimeBuffer().set(0, Math.max(getStartTimeMillis(), offsetLimit) - offset);
    }

}
