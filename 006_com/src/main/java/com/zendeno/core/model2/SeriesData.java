package com.zendeno.core.model2;

/**
 * The samples of a series as arrays: values and time stamps, valid up to getSize().
 */
public class SeriesData {

    private final int size;
    private final int[] times;
    private final int[] values;

    public SeriesData(int size, int[] times, int[] values) {
        this.size = size;
        this.times = times;
        this.values = values;
    }

    public int getSize() {
        return size;
    }

    public int[] getTimes() {
        return times;
    }

    public int[] getValues() {
        return values;
    }
}
