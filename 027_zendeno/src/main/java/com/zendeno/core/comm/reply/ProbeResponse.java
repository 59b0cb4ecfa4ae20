/*
 * After the base header, reads three lists in fixed order, each entry preceded by a true marker
 * and each list ended by a false: payload headers, counted values kept as ProfilingValue, and
 * indexed records.
 */
package com.zendeno.core.comm.reply;

import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.CountedValue;
import com.zendeno.core.data.IndexedRecord;
import com.zendeno.core.data.PayloadHeader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A response that carries lists of payload headers, profiling values and
 * indexed records
 */
public class ProbeResponse extends Response {
    /**
     * The lists start empty and reads append to them, so reading twice accumulates entries.
     */
    private List<PayloadHeader> items = new ArrayList<PayloadHeader>();
    private List<ProfilingValue> profilingValues = new ArrayList<ProfilingValue>();
    private List<IndexedRecord> entries = new ArrayList<IndexedRecord>();

    public boolean isLive() {
        return true;
    }

    public boolean isSummary() {
        return true;
    }

    public List<PayloadHeader> getItems() {
        return items;
    }

    public List<ProfilingValue> getProfilingValues() {
        return profilingValues;
    }

    public List<IndexedRecord> getEntries() {
        return entries;
    }

    public void read(DataReader input) throws IOException {
        super.read(input);

        // The order of the three loops matches the stream. Swapping them would decode later
        // records as the wrong type.
        while (input.readBoolean()) {
            PayloadHeader node = new PayloadHeader();
            node.readFrom(input);
            items.add(node);
        }
        while (input.readBoolean()) {
            // Each CountedValue is stored in the ProfilingValue list, which compiles only because
            // it is a ProfilingValue.
            CountedValue value = new CountedValue();
            value.readFrom(input);
            profilingValues.add(value);
        }
        while (input.readBoolean()) {
            IndexedRecord indexedRecord = new IndexedRecord();
            indexedRecord.readFrom(input);
            entries.add(indexedRecord);
        }

    }

}
