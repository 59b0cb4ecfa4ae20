package com.zendeno.core.data;

/**
 * State changes of one row: states[i] holds from times[i] up to times[i + 1]. The arrays are
 * shared with the owning series and may be longer than count; only the first count entries are
 * valid.
 */
public class StateHistory {

    private final int[] times;
    private final int[] states;
    private final int count;

    public StateHistory(int[] times, int[] states, int count) {
        this.times = times;
        this.states = states;
        this.count = count;
    }

    public int[] getTimes() {
        return times;
    }

    public int[] getStates() {
        return states;
    }

    public int getCount() {
        return count;
    }
}
