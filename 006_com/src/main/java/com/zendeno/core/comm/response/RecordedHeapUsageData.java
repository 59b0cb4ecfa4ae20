/*
 * Recorded heap usage response. After the base RecordResponse fields, readRecords fills a second
 * set of heap values. The two getters wrap that set and the base records in new HeapValueSet
 * objects.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.api.platform.data.RecordedHeapUsage;
import com.zendeno.core.comm.platform.HeapValueSet;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RecordedHeapUsageData extends RecordResponse implements RecordedHeapUsage {
    private Set heapValues = new HashSet();

    public RecordedHeapUsageData() {
    }

    public Set getHeapValues() {
        return heapValues;
    }

    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);
        readRecords(dataReader, heapValues, i);
    }

    public Set getHeapValuesGC() {
        // A new wrapper is made on each call.
        return new HeapValueSet(getHeapValues());
    }

    public Set getHeapValuesLive() {
        return new HeapValueSet(getRecords());
    }
}
