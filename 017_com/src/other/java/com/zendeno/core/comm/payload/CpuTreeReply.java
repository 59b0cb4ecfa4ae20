/*
 * Reads a variant tree response followed by a counted list of stack frame records, and exposes the
 * tree as an extended time range. shiftStartTimes visits the nodes of that tree and subtracts a
 * delta from the VM start time of each record attached to a node. Records read into the separate
 * list are not shifted.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.data.ExtendedTimeRange;
import com.zendeno.core.data.StackFrameRecord;
import com.zendeno.core.data.TimedRecord;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CpuTreeReply extends AbstractTreeResponse {
    private List<StackFrameRecord> records;

    @Override
    protected boolean isVariant() {
        return true;
    }

    public ExtendedTimeRange getRootTree() {
        // The cast assumes the superclass read an ExtendedTimeRange; any other tree type throws
        // ClassCastException here.
        return (ExtendedTimeRange)getTree();
    }

    @Override
    public void readFrom(PacketReader packetReader) throws IOException {
        super.readFrom(packetReader);
        int recordCount;
        // A count of zero or less reads nothing more and leaves records null.
        if((recordCount = packetReader.readInt()) > 0) {
            records = new ArrayList<StackFrameRecord>(recordCount);
            for(int i = 0; i < recordCount; ++i) {
                StackFrameRecord stackFrameRecord = new StackFrameRecord();
                stackFrameRecord.readFrom(packetReader);
                records.add(stackFrameRecord);
            }
        }
    }

    public List<StackFrameRecord> getRecords() {
        return records;
    }

    /**
     * Subtract the given value from the VM start times of all records in the tree
     *
     * @param delta
     *            the number to subtract
     */
    public void shiftStartTimes(final long delta) {
        // Example: with a delta of 1000, a record whose VM start time is 5000 ends at 4000.
        getRootTree().visit(new TreeVisitor() {
            @Override
            public boolean preVisit(Object object) {
                ExtendedTimeRange.Node node = (ExtendedTimeRange.Node) object;
                // Nodes whose record list is null are skipped, and the visitor returns true for
                // every node.
                if(node.getRecords() != null) {
                    for(TimedRecord stackFrameRecord : node.getRecords())
                        stackFrameRecord.substractVmStartTime(delta);
                }
                return true;
            }
        });
    }
}
