/*
 * Measures how unevenly each java.util.HashMap in a group spreads its entries, and groups the maps
 * by the share of entries that collide. For each map it gathers the objects referenced from its
 * table or elementData array and follows each one's next chain to count entries. The entries
 * beyond the first in each chain, as a percentage of all entries, decide the map's ten-percent
 * range in PercentRangeGrouping. Maps with fewer entries than the threshold, or with no nodes, are
 * left out.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heapdump.HeapDump;
import com.zendeno.core.heapdump.HeapObject2;
import com.zendeno.core.heapdump.ObjectGroup;
import com.zendeno.core.heapdump.model.HeapEntry;
import com.zendeno.core.heapdump.model.ReferenceVisitor;
import com.zendeno.core.source.progress.ProgressMessage;
import com.zendeno.core.source.results.MessageResult;
import com.zendeno.core.source.results.SessionEvent;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;

public class HashMapDistributionInspector {
    private HeapDump snapshot;

    public HashMapDistributionInspector(HeapDump snapshot) {
        this.snapshot = snapshot;
    }

    public SessionEvent analyze(ObjectGroup group, int threshold) throws IOException {
        // A threshold of 0 is raised to 1; together with the totalEntries != 0 check, this means
        // maps with no entries are never reported.
        if (threshold == 0) threshold = 1;

        PercentRangeGrouping accumulator = new PercentRangeGrouping(-1, snapshot, true);

        long currentCount = 0;
        int total = group.totalCount();
        for (IdIterator ids = group.ids(); ids.hasNext(); ) {
            snapshot.reportProgress(ProgressMessage.CREATING_DATA_SET, ((currentCount += 1) * 100) / total);
            final int hashMapId = ids.next();
            HeapObject2 entry = snapshot.getEntry(hashMapId);

            if (entry.classDescriptor() != null && entry.classDescriptor().name().equals("java.util.HashMap")) {
                final IntList nodes = new IntList();
                // Each index is -1 when the class lacks the field; the visitor compares these
                // positions in fields() with the field index of every reference it gets.
                final int tableIndex = indexOfField(entry.classDescriptor(), "table");
                final int elementIndex = indexOfField(entry.classDescriptor(), "elementData");

                snapshot.visitReferences(hashMapId, new ReferenceVisitor() {
                    @Override
                    public boolean visit(int destinationId, int fieldIndex, boolean priority) throws IOException {
                        // Only references held in the table or elementData field are followed one
                        // level further, so nodes receives the objects referenced from that array.
                        if (fieldIndex == tableIndex || fieldIndex == elementIndex) {
                            snapshot.visitReferences(destinationId, new ReferenceVisitor() {
                                @Override
                                public boolean visit(int destinationId, int fieldIndex, boolean priority) throws IOException {
                                    nodes.add(destinationId);
                                    return true;
                                }
                            });
                            return false;
                        } else {
                            return true;
                        }
                    }
                });

                int percent = chainPercent(nodes, threshold);
                if (percent > -1) accumulator.add(hashMapId, percent);
            }
        }

        if (accumulator.isEmpty()) {
            return new MessageResult(CoreMessages.getString("heap.dump.set.empty.no.hashmaps.with.0.entries", threshold));
        } else {
            return accumulator.buildResult("enqueued", CoreMessages.getString("hash.maps.column"));
        }
    }

    private int chainPercent(IntList startNodes, int threshold) throws IOException {
        final int nextField = nextFieldIndex(startNodes);
        if (nextField == -1) return -1;

        int totalEntries = 0;
        int collidingEntries = 0;
        // A one-element array lets the anonymous visitor write the next node back, since an inner
        // class can't assign a local variable.
        final int[] node = new int[1];
        for (IdIterator start = startNodes.iterator(); start.hasNext(); ) {
            node[0] = start.next();
            int chainLen = 0;
            // On each pass, node[0] moves to the object in the next field, or the visit(HeapEntry)
            // callback sets it to -1, which ends the chain. chainLen counts the nodes visited,
            // including the start node.
            while (node[0] != -1) {
                snapshot.visitReferences(node[0], new ReferenceVisitor() {
                    @Override
                    public boolean visit(final int destinationId, int fieldIndex, boolean priority) throws IOException {
                        if (fieldIndex == nextField) {
                            node[0] = destinationId;
                            return false;
                        } else {
                            return true;
                        }
                    }

                    @Override
                    public boolean visit(HeapEntry entry) throws IOException {
                        node[0] = -1;
                        return true;
                    }
                });
                chainLen++;
            }
            totalEntries += chainLen;
            // Example: chains of 1, 1 and 3 give 5 entries and 2 colliding, so the result is 40
            // percent.
            collidingEntries += (chainLen - 1);
        }

        // A result of -1 tells analyze to leave the map out.
        return (totalEntries >= threshold && totalEntries != 0) ? (collidingEntries * 100)/totalEntries : -1;
    }

    /**
     * The next field index is read from the first node's class and then used for every node of the
     * map.
     */
    private int nextFieldIndex(IntList startNodes) throws IOException {
        if (startNodes.size() > 0) {
            int firstNodeId = startNodes.get(0);
            HeapEntry entry = snapshot.getEntry(firstNodeId);

            if (entry != null && entry.classDescriptor() != null) {
                return indexOfField(entry.classDescriptor(), "next");
            }
        }
        return -1;
    }

    private int indexOfField(ClassDescriptor2 classDescriptor, String fieldName) {
        ArrayList<FieldInfo> fields = classDescriptor.fields();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name().equals(fieldName)) return i;
        }
        return -1;
    }
}
