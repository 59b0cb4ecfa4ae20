/*
 * Base for responses that carry a set of heap item summaries read after the common header.
 * readRecords is static so that it can fill any set, not just this instance's own.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.HeapItemSummary;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class RecordResponse extends ProfilingData {
    private Set records = new HashSet();

    public Set getRecords() {
        return records;
    }

    protected static void readRecords(DataReader dataReader, Set records, int protocolVersion) throws
            IOException {
        do {
            // Each record is led by a type byte; any value other than 1 ends the list, and that
            // byte is consumed.
            int type = dataReader.readByte();
            if (type != 1)
                break;

            HeapItemSummary hfs = new HeapItemSummary();
            hfs.read(dataReader, protocolVersion);

            // an equal record may already be present; replace it
            records.remove(hfs);
            // A record whose instance count is zero or less is only removed, so such an entry
            // deletes an earlier equal record.
            if (hfs.getInstanceCount() > 0) {
                records.add(hfs);
            }
        } while (true);
    }

    public void read(DataReader dataReader, int protocolVersion) throws IOException {
        super.read(dataReader, protocolVersion);
        readRecords(dataReader, records, protocolVersion);
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isCacheable() {
        return true;
    }
}
